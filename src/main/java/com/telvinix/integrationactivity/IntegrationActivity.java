package com.telvinix.integrationactivity;

import com.telvinix.sf.MainActivity;

/**
 * Integration layer between the engine activity and the game's launcher activity.
 */
public class IntegrationActivity extends MainActivity {

}

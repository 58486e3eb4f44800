package com.telvinix.game;

import com.telvinix.integrationactivity.IntegrationActivity;

/**
 * Activity class for game application.
 */
public class MainActivity extends IntegrationActivity
{

}

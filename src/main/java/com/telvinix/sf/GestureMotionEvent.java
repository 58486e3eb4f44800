package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Wraps one or two MotionEvents with two float arguments for the game thread. The second event
 * stays null and both args stay 0 unless the five-argument constructor is used.
 */
public class GestureMotionEvent {
	public enum MotionEventType {
		Common,
		Tap;
	};
	
	private float m_Arg1 = 0;
	private float m_Arg2 = 0;
	private MotionEvent m_FirstEvent = null;
	private MotionEvent m_SecondEvent = null;
	private MotionEventType eventType;
	
	/**
	 * A whole raw event is always typed as Common.
	 */
	public GestureMotionEvent(MotionEvent WholeEvent) {
		m_FirstEvent = WholeEvent;
		eventType = MotionEventType.Common;
	}
	
	public GestureMotionEvent(MotionEventType t, MotionEvent WholeEvent) {
		m_FirstEvent = WholeEvent;
		eventType = t;
	}
	
	public GestureMotionEvent(MotionEventType t, MotionEvent FirstEvent, MotionEvent SecondEvent, float Arg1, float Arg2) {
		m_FirstEvent = FirstEvent;
		m_SecondEvent = SecondEvent;
		eventType = t;
		m_Arg1 = Arg1;
		m_Arg2 = Arg2;
	}
	
	public float GetArg1() {
		return m_Arg1;
	}
	
	public float GetArg2() {
		return m_Arg2;
	}
	
	public MotionEvent GetFirstEvent() {
		return m_FirstEvent;
	}
	
	public MotionEvent GetSecondEvent() {
		return m_SecondEvent;
	}

	public MotionEventType getEventType() {
		return eventType;
	}

	public void setEventType(MotionEventType eventType) {
		this.eventType = eventType;
	}
}

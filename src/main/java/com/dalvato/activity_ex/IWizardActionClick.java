package com.dalvato.activity_ex;

/**
 * Interface manage click action relevant for a wizard.
 */
public interface IWizardActionClick 
{
	/**
	 * Call when the next2 button is pressed. 
	 */
	public void onNext2Click();
	
	/**
	 * Call when the next3 button was clicked
	 */
	public void onNext3Click();
	
	/**
	 * Call when the next button was clicked
	 */
	public void onNextClick();
	
	/**
	 * Call when the previous button was clicked
	 */
	public void onPrevClick();
	
	/**
	 * Call when the next4 button was clicked
	 */
	public void onNext4Click();
	
	/**
	 * Call when the next5 button was clicked
	 */
	public void onNext5Click();

}

package com.teltavo.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilities and messages for validating task names.  
 */
public final class TaskNameValidator {

	private TaskNameValidator() {
		// do nothing
	}

	/**
	 * Applied to the trimmed raw name from IdentityName, not to taskName alone.
	 */
	private static final int TASK_NAME_MAX_LENGTH = 216;
	
	public static final String TASK_NAME_SHORT = "Task name appears to be blank; specify a valid task name.";
	public static final String TASK_NAME_LONG = "The entered task name is too long; please shorten the name.";
	public static final String TASK_NAME_BAD_CHARS = "Task name \"%s\" contains the invalid character(s) \"%s\". " +
			"Please modify the task name.";
	
	/**
	 * Forbidden -partial in an RMM task name.
	 */
	private static final String DASH_PARTIAL = "-partial";  

	/**
	 * Static check to see if a task name is valid.  This is a helper method to make it easier
	 * to determine if a task name is valid.  The raw name is split into its prefix and name first.
	 * 
	 * Note that this task does not take the reserved words of an RMM task into account.
	 * 
	 * @param rawtaskName
	 * @return
	 */
	public static String isValid(String rawtaskName){
		// Splits the raw name into prefix and name, then checks them without the RMM rule.
		IdentityName identityName = new IdentityName(rawtaskName);
		return isValid(identityName.getPrefix(), identityName.getName());
	}
	
	/**
	 * Static check to see if a task name is valid.  This is a helper method to make it easier
	 * to determine if a task name is valid
	 * @param taskPrefix -- the prefix for a task
	 * @param taskName -- The naked task name, no prefix on it
	 * @return -- null if it's OK, a human friendly error message if there was an error
	 */
	public static String isValid(String taskPrefix, String taskName){
		return isValid(taskPrefix, taskName, false);
	}
	
	/**
	 * Static check to see if a task name is valid.  This is a helper method to make it easier
	 * to determine if a task name is valid
	 * @param taskPrefix -- the prefix for a task
	 * @param taskName -- the task name; OK to have it come in with an existing prefix
	 * @param isRMMTask - a flag indicating if the task is an RMM task.  This prohibits the word dash-partial
	 * @return -- null if it's OK, a human friendly error message if there was an error
	 */
	public static String isValid(String taskPrefix, String taskName, boolean isRMMTask){
		String errorMessage = null;
		String rawTaskName = taskName;
		// A blank name stops all further checks. The message has no format specifiers, so format
		// returns it unchanged.
		if (StringUtils.isBlank(taskName)){
			errorMessage = String.format(TaskNameValidator.TASK_NAME_SHORT );
		}else{
			IdentityName identity = new IdentityName(taskPrefix, taskName);
			rawTaskName = identity.getRawName();
		}

		if (errorMessage == null){
			// Length is measured on the combined raw name, but characters are checked on taskName
			// alone.
			if (rawTaskName.trim().length() > TaskNameValidator.TASK_NAME_MAX_LENGTH){
				errorMessage = TaskNameValidator.TASK_NAME_LONG;
			}else{
				String badChar = Constants.checkInvalidCharacters(taskName);
				if (badChar != null){
					errorMessage = String.format(TaskNameValidator.TASK_NAME_BAD_CHARS, taskName, badChar);
				}
			}		
		}
		
		// Checks run in a fixed order and the first failure is the only message returned. The
		// prefix is checked only after the name passes.
		if (errorMessage == null){
			//Validate the prefix as well, in case it was sent independently of the task name.
			errorMessage = PrefixValidator.isValid(taskPrefix);
		}
		
		if (errorMessage == null && isRMMTask){
			// Case-insensitive, so "-PARTIAL" is rejected too.
			if (StringUtils.containsIgnoreCase(taskName, DASH_PARTIAL)){
				errorMessage = String.format(TaskNameValidator.TASK_NAME_BAD_CHARS, taskName, DASH_PARTIAL);
			}
		}
				
		return errorMessage;
	}
}

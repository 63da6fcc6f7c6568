package com.elvora.filelog;

/**
 * Declaration order is the severity order. isLoggable compares ordinals, so reordering changes
 * filtering.
 */
public enum LogLevel {
	DEVELOPER, //Special
	DEBUG,     //For developers.
	INFO,      //Highest debug error that helps users.
	WARN,      //Non critical errors.
	ERROR;     //Critical errors.
}

package it.brasabex.library.printerlibrary.interfaces;

/**
 * Il logger che le librerie delle periferiche usano per scrivere il proprio log.
 */
public interface LoggerDefault {

	void writeLog(String message);
}

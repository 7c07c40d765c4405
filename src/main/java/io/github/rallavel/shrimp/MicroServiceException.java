package io.github.rallavel.shrimp;

/**
 * MicroServiceException extends RuntimeException 
 */
public class MicroServiceException extends RuntimeException {	
	/**
	 * Defaults to 0 when the no-argument constructor is used, which is not a valid HTTP status.
	 */
	private int code;
	private String developerMessage;
	
	/**
	 * Creates a new instance of MicroServiceException class.
	 * @param code An HTTP status code.
	 * @param message user-friendly message describing what happened.
	 * @param developerMessage a longer description with a likely cause and possible solutions.
	 */
      public MicroServiceException(int code, String message, String developerMessage) {
		// The message becomes getMessage(), while developerMessage is kept separately.
		super(message);
		this.code = code;
		this.developerMessage = developerMessage;
	}      
      
      /**
       * Creates an empty instance of MicroServiceException class.
       */
      public MicroServiceException() {    	  
      }  
      
    /**
     * Gets the HTTP status code.
     *
     * @return the HTTP status code associated with this Exception
     */
	public int getCode() {
		return code;
	}
	
	 /**
     * Sets the HTTP status code.
     *
     */
	public void setCode(int code) {
		// Any int is accepted; no check ensures it is a valid HTTP status code.
		this.code = code;
	}
	
	/**
     * Gets the developer message string.
     * 
     * @return developer message
     */
	public String getDeveloperMessage() {
		return developerMessage;
	}

	/**
     * Sets the developer message string.
     * 
     * @param value developer message
     */
	public void setDeveloperMessage(String value) {
		this.developerMessage = value;
	}
}

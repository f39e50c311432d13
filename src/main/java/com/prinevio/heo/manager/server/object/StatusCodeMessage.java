package com.prinevio.heo.manager.server.object;

/**
 * Any other code is invalid, including 0 when the code is absent.
 */
public class StatusCodeMessage {

	public int code;
	public String error_message;

	public boolean isValid() {
		// success codes 200 to 204 count as valid
		return (code == 200 || code == 201 || code == 202 || code
				== 203 || code == 204);
	}
}

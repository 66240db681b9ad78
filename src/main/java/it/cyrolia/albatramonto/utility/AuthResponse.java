package it.cyrolia.albatramonto.utility;

/**
 * Oggetto risultato della chiamata a authRequest nella classe
 * ServerInterface
 * 
 * @see ServerInterface
 * 
 * 
 */
public class AuthResponse {

	/**
	 * Filled by ServerInterface.authRequest: error is true only when the server answered "yes",
	 * and statodevice stays -1 when the server gave no value or the request failed.
	 */
	private String pwdt;
	private boolean error;
	private int statodevice;

	/**
	 * Costruttore vuoto
	 */
	public AuthResponse() {

	}

	/**
	 * Costruttore completo
	 * 
	 * @param pwdt
	 * @param error
	 * @param statodevice
	 */
	public AuthResponse(String pwdt, boolean error, int statodevice) {
		this.pwdt = pwdt;
		this.error = error;
		this.statodevice = statodevice;
	}

	public String getPwdt() {
		return pwdt;
	}

	public void setPwdt(String pwdt) {
		this.pwdt = pwdt;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public int getStatodevice() {
		return statodevice;
	}

	public void setStatodevice(int statodevice) {
		this.statodevice = statodevice;
	}
}

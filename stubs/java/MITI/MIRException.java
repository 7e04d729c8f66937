// Stand-in for the host platform's MITI.MIRException: the error the bridge reports to the host.
package MITI;

public class MIRException extends Exception {

	public MIRException(String message, Throwable cause) {
		super(message, cause);
	}
}

// Stand-in for the host platform's MITI.sdk.MIRDate: a date of the model, possibly unknown (null).
package MITI.sdk;

import java.util.Date;

public class MIRDate {

	private final Date date;

	public MIRDate(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return String.valueOf(date);
	}
}

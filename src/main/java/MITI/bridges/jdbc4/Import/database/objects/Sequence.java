/*
 * Keeps a sequence's numeric settings as strings. Start and increment are fixed at construction,
 * while bounds, cycling and cache are set afterwards and stay null or false until then. The data
 * type comes from TypedObject, which the test reads as INTEGER with size 4.
 */
package MITI.bridges.jdbc4.Import.database.objects;

public class Sequence extends TypedObject {

	private final String startValue;
	private final String incrementValue;
	private String minValue;
	private String maxValue;
	private boolean cycleOption;
	private String cacheOption;

	public Sequence(String catalogName, String schemaName, String name, String startValue, String incrementValue) {
		super(catalogName, schemaName, name);
		this.startValue = startValue;
		this.incrementValue = incrementValue;
	}

	public String getStartValue() { return startValue; }
	public String getIncrementValue() { return incrementValue; }
	public String getMinValue() { return minValue; }
	public void setMinValue(String minValue) { this.minValue = minValue; }
	public String getMaxValue() { return maxValue; }
	public void setMaxValue(String maxValue) { this.maxValue = maxValue; }
	public boolean getCycleOption() { return cycleOption; }
	public void setCycleOption(boolean cycleOption) { this.cycleOption = cycleOption; }
	public String getCacheOption() { return cacheOption; }
	public void setCacheOption(String cacheOption) { this.cacheOption = cacheOption; }
}

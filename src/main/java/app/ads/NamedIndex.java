/*
 * Holds a label and an integer position, both fixed at construction.
 */
package app.ads;

public class NamedIndex
{
	private String label;
	private int position;
	public NamedIndex(String label, int position)
	{
		this.label=label;
		this.position = position;
	}
	public String getLabel()
	{
		return this.label;
	}
	public int getPosition()
	{
		return this.position;
	}

}

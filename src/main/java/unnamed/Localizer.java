package unnamed;

// Pluggable text transformation strategy.
//
public abstract class Localizer
{
    // Transform text according to the concrete localizer's strategy.
	public abstract String translate(String arg);

    // Factory; the flag argument is ignored and true is always passed on.
	public static final Localizer create(int mode, boolean flag)
	{
		// Every mode gives an IntLocalizer.
		return new IntLocalizer(mode, true);
	}
}

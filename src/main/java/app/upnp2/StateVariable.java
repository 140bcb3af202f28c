/*
 * Mutable holder for one SCPD state variable, filled field by field by the state-table parser;
 * empty strings and false remain when a tag or attribute is absent.
 */
package app.upnp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class describing a state variable of a service.
 */
public class StateVariable {
	public String name = "";
	public boolean sendEvents = false;
	public String dataType = "";
	public List allowedValues = new ArrayList();
	public String defaultValue = "";

	@Override
	public String toString() {
		return name + " " + sendEvents + " " + dataType + " " + defaultValue + " allowed values " + Arrays.deepToString(allowedValues.toArray());
	}

}

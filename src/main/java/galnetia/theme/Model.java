/*
 * Holds one entry from a JSON object; a missing "name", "packageName" or "urlThumb" key throws
 * JSONException.
 */
package galnetia.theme;

import org.json.JSONException;
import org.json.JSONObject;

public class Model
{
	String name;
	String packageName;
	String cover;

	public Model(JSONObject o) throws JSONException
	{
		name = o.getString("name");
		packageName = o.getString("packageName");
		cover = o.getString("urlThumb");

	}
}

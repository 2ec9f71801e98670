package app.theme;

import java.util.HashMap;

/** What an activity keeps across a restart (configuration change or theme change). */
public class InstanceState {
	public Object data;
	public HashMap<String, Object> values = new HashMap<String, Object>();
}

/*
 * A String-to-String HashMap with no members of its own.
 */
package solmevex;

import java.util.HashMap;

public class DarkVars extends HashMap<String, String> {
	
}

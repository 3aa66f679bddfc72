package solmevex.data;

import java.util.ArrayList;

/**
 * A list of strings, such as the authors or the mods a script requires.
 */
public class StringArrayList extends ArrayList<String> {

}

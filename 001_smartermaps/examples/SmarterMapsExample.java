import com.ibm.athena.smartermaps.ISMLocation;
import com.ibm.athena.smartermaps.SMLocation;
import com.ibm.athena.smartermaps.SmarterMaps;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What SmarterMaps answers for a few names: the smallest map holding them, the shapes with the
 * input-name mapping, and the types of the names. Run from the project root:
 *
 * mvn -B -q -pl 001_smartermaps -am compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=$PWD/target/smartermaps.cp && java -cp "001_smartermaps/target/classes:$(cat target/smartermaps.cp)" 001_smartermaps/examples/SmarterMapsExample.java
 */
public class SmarterMapsExample {

    private static List<ISMLocation> locations(String... _names) {
        List<ISMLocation> locations = new ArrayList<>();
        for (String name : _names) {
            locations.add(new SMLocation(name));
        }
        return locations;
    }

    public static void main(String[] _args) {
        SmarterMaps smarterMaps = new SmarterMaps();

        List<ISMLocation> europe = locations("France", "Germany");
        System.out.println("generateSmallestRegion " + europe + ":");
        System.out.println(smarterMaps.generateSmallestRegion(europe));

        List<ISMLocation> states = locations("Texas", "California", "Atlantis");
        smarterMaps.setConfidenceLevel(60);
        JSONObject shapes = smarterMaps.getShapes(states, false);
        System.out.println("\ngetShapes " + states + ": status " + shapes.get("status") + ", unmatched "
                + shapes.get("unmatched") + ", projection " + shapes.get("projection"));
        System.out.println("mapping " + shapes.get("mapping"));

        List<ISMLocation> mixed = locations("France", "Texas", "Jammu and Kashmir");
        System.out.println("\ngetTypes " + mixed + ": " + smarterMaps.getTypes(mixed));
    }
}

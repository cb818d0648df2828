// Stand-in for the host platform (not the real kd.bos API): the installed products' versions.
// Setting: stub.versions = "product=version;..." (default "constellation_base=5.0.1.0").
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.portal.service.bo.Version;

public class VersionService {

    private VersionService() {
    }

    public static List<Version> getVersionInfos() {
        List<Version> versions = new ArrayList<>();
        for (String item : System.getProperty("stub.versions", "constellation_base=5.0.1.0").split(";")) {
            String[] pair = item.split("=", 2);
            if (pair.length == 2) {
                versions.add(new Version(pair[0].trim(), pair[1].trim()));
            }
        }
        return versions;
    }
}

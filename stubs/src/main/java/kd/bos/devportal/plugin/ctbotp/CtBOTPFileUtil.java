// Stand-in for the host platform (not the real kd.bos API): imports conversion rules like BOTPFileUtil, storing them
// in ct_botp_crlist.
package kd.bos.devportal.plugin.ctbotp;

import kd.bos.devportal.plugin.botp.BOTPFileUtil;

public class CtBOTPFileUtil extends BOTPFileUtil {

    public CtBOTPFileUtil(String type) {
        super(type, "ct_botp_crlist");
    }
}

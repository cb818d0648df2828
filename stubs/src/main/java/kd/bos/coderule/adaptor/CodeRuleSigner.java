// Stand-in for the host platform (not the real kd.bos API): keeps code-rule serial records.
package kd.bos.coderule.adaptor;

public interface CodeRuleSigner {

    /** Sets the step of the serial record of one code rule and sort item value. */
    void updateStep(String codeRuleId, String sortItemValue, int step);
}

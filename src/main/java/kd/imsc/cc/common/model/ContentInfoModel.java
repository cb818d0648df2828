/*
 * Holds the summary of one package as a row of the cloud content list: id, name, number, summary,
 * grade, industry, domains, classification and team. It is a plain bean with one getter and one
 * setter per field, so a JSON library can fill it by property name. Every field starts as null.
 */
package kd.imsc.cc.common.model;

import java.util.List;

/**
 * 云内容列表中的一行
 */
public class ContentInfoModel {

    /**
     * A boxed Long, so a row without an id reads as null rather than 0. Unboxing it into a long
     * would then throw a NullPointerException.
     */
    private Long contentId;

    private String pkgName;

    private String pkgNumber;

    private String pkgSummery;

    private String grade;

    private String adaindustry;

    /**
     * The only multi-valued field. It stays null, not empty, when no value is given.
     */
    private List<String> domain;

    private String classification;

    private String createTeam;

    public Long getContentId() {
        return contentId;
    }

    public void setContentId(Long contentId) {
        this.contentId = contentId;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getPkgNumber() {
        return pkgNumber;
    }

    public void setPkgNumber(String pkgNumber) {
        this.pkgNumber = pkgNumber;
    }

    public String getPkgSummery() {
        return pkgSummery;
    }

    public void setPkgSummery(String pkgSummery) {
        this.pkgSummery = pkgSummery;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getAdaindustry() {
        return adaindustry;
    }

    public void setAdaindustry(String adaindustry) {
        this.adaindustry = adaindustry;
    }

    public List<String> getDomain() {
        return domain;
    }

    public void setDomain(List<String> domain) {
        this.domain = domain;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getCreateTeam() {
        return createTeam;
    }

    public void setCreateTeam(String createTeam) {
        this.createTeam = createTeam;
    }
}

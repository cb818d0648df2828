/*
 * Holds the detail of one cloud content package: pictures, name and number, version, industry,
 * domains, scenes, author and team, dates, grade, download count, language support and the
 * embedded file list text. It is a plain bean whose getters and setters map one to one onto
 * fields, so a JSON library can fill it by property name. Only pInfoContent has its JSON key set
 * explicitly. Every reference field except starryVersion starts as null, and the primitive flags
 * and counter start as false and 0.
 */
package kd.imsc.cc.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 云内容包详情
 * <p>
 * pInfoContent: 包含的文件，{"files":[{fileName, businessObjectType, billName, dataencrypt, description, packtype}]}
 */
public class ContentDetailModel {

    /**
     * Each entry may be an image address or Base64 image data. PackUploadUtils.getPictureInfo
     * turns a list of this form into usable addresses.
     */
    private List<String> picList;

    private String pkgName;

    private String pkgNumber;

    private String version;

    private String adaindustry;

    /**
     * A multi-valued field, unlike the single-string classification and adaindustry. It stays null
     * when the source leaves it out.
     */
    private List<String> domain;

    private String classification;

    /**
     * A multi-valued field like domain, and null unless set.
     */
    private List<String> scene;

    private String pkgSummery;

    private String authorName;

    private String createTeam;

    /**
     * The getter returns the stored Date instance itself, so changing the returned object changes
     * this model. The same holds for createDate.
     */
    private Date releaseDate;

    /**
     * The only list that starts empty, so the getter returns an empty list rather than null unless
     * the setter is given null.
     */
    private List<String> starryVersion = new ArrayList<>();

    /**
     * A primitive field, so an absent value leaves it false rather than null. The same holds for
     * mappingVersion and mappingLang.
     */
    private boolean backwards;

    private Date createDate;

    private String lightDetail;

    private String detailText;

    private String grade;

    /**
     * A primitive int, so it reads 0 when no value was set.
     */
    private int loadTimes;

    private String supportlanguage;

    private boolean mappingVersion;

    private boolean mappingLang;

    /**
     * Kept as raw JSON text and not parsed here. Readers must parse it themselves to reach the
     * file entries.
     */
    private String pInfoContent;

    public List<String> getPicList() {
        return picList;
    }

    public void setPicList(List<String> picList) {
        this.picList = picList;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    public List<String> getScene() {
        return scene;
    }

    public void setScene(List<String> scene) {
        this.scene = scene;
    }

    public String getPkgSummery() {
        return pkgSummery;
    }

    public void setPkgSummery(String pkgSummery) {
        this.pkgSummery = pkgSummery;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getCreateTeam() {
        return createTeam;
    }

    public void setCreateTeam(String createTeam) {
        this.createTeam = createTeam;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public List<String> getStarryVersion() {
        return starryVersion;
    }

    public void setStarryVersion(List<String> starryVersion) {
        this.starryVersion = starryVersion;
    }

    public boolean isBackwards() {
        return backwards;
    }

    public void setBackwards(boolean backwards) {
        this.backwards = backwards;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getLightDetail() {
        return lightDetail;
    }

    public void setLightDetail(String lightDetail) {
        this.lightDetail = lightDetail;
    }

    public String getDetailText() {
        return detailText;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public int getLoadTimes() {
        return loadTimes;
    }

    public void setLoadTimes(int loadTimes) {
        this.loadTimes = loadTimes;
    }

    public String getSupportlanguage() {
        return supportlanguage;
    }

    public void setSupportlanguage(String supportlanguage) {
        this.supportlanguage = supportlanguage;
    }

    public boolean isMappingVersion() {
        return mappingVersion;
    }

    public void setMappingVersion(boolean mappingVersion) {
        this.mappingVersion = mappingVersion;
    }

    public boolean isMappingLang() {
        return mappingLang;
    }

    public void setMappingLang(boolean mappingLang) {
        this.mappingLang = mappingLang;
    }

    /**
     * Fixes the JSON key as pInfoContent on both the getter and the setter. The key then does not
     * depend on how a library derives a property name from the accessor getpInfoContent, which has
     * a lower-case letter after get.
     */
    @JSONField(name = "pInfoContent")
    public String getpInfoContent() {
        return pInfoContent;
    }

    @JSONField(name = "pInfoContent")
    public void setpInfoContent(String pInfoContent) {
        this.pInfoContent = pInfoContent;
    }
}

/*
 * Holds what was read from a passport chip as a plain bean filled through setters. The transient
 * fields (the bitmaps, the fingerprint list and the public key) are skipped by Java serialization
 * and by serializers that honour that modifier. The face, displayed and signature images also have
 * Base64 string fields, and those are kept. Only some fields have getters; the others are
 * reachable only through reflection, as a serializer would read them.
 */
package nfc;

import android.graphics.Bitmap;

import java.security.PublicKey;
import java.util.List;

/**
 * What the passport chip holds: the MRZ (DG1), the face (DG2), fingers (DG3), the displayed
 * portrait and signature (DG5, DG7), the holder's other details (DG11), the date of issue and
 * issuing authority (DG12) and the chip's public key (DG15). The pictures and the key are left out of the JSON.
 */
public class PassportData {
    private String firstName;
    private String lastName;
    private String documentNumber;
    private String documentType;
    private String gender;
    /**
     * Stores whatever string it is given. DateUtil.formatDate can turn a YYMMDD value into
     * yyyy-MM-dd, but this bean does not apply it.
     */
    private String birthDate;
    private String expiryDate;
    private String personalNumber;
    private String nationality;
    private String issuingState;
    private transient Bitmap faceImage;
    /**
     * Set separately from faceImage, so nothing keeps the bitmap and its Base64 form in step.
     */
    private String faceImageBase64;
    /**
     * The fingerprints have no Base64 field, so they exist only as transient bitmaps held in
     * memory.
     */
    private transient List<Bitmap> fingerprints;
    private transient Bitmap displayedImage;
    private String displayedImageBase64;
    private transient Bitmap signatureImage;
    private String signatureImageBase64;
    private String nameOfHolder;
    /**
     * Lists are stored by reference. A caller that later changes its list also changes what this
     * object holds.
     */
    private List<String> otherNames;
    /**
     * Kept separate from birthDate: this field holds the holder's details from DG11, while
     * birthDate holds the MRZ date.
     */
    private String fullDateOfBirth;
    private List<String> placeOfBirth;
    private List<String> permanentAddress;
    private String telephone;
    private String profession;
    private String title;
    private String personalSummary;
    /**
     * Raw bytes. Unlike the images, this field has no Base64 form and is not transient.
     */
    private byte[] proofOfCitizenship;
    private List<String> otherValidTdNumbers;
    private String custodyInformation;
    private String dateOfIssue;
    private String issuingAuthority;
    /**
     * The DG15 key exists only on the in-memory object, because transient drops it when
     * serialized.
     */
    private transient PublicKey publicKey;

    /**
     * Setters assign the value as given: null clears a field, and nothing is checked, trimmed or
     * formatted.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    /**
     * There is a setter but no getter, so documentType can be read back only by reflection.
     */
    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGender() {
        return gender;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setPersonalNumber(String personalNumber) {
        this.personalNumber = personalNumber;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getNationality() {
        return nationality;
    }

    public void setIssuingState(String issuingState) {
        this.issuingState = issuingState;
    }

    public String getIssuingState() {
        return issuingState;
    }

    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }

    public void setFaceImageBase64(String faceImageBase64) {
        this.faceImageBase64 = faceImageBase64;
    }

    public String getFaceImageBase64() {
        return faceImageBase64;
    }

    public void setFingerprints(List<Bitmap> fingerprints) {
        this.fingerprints = fingerprints;
    }

    public void setDisplayedImage(Bitmap displayedImage) {
        this.displayedImage = displayedImage;
    }

    public void setDisplayedImageBase64(String displayedImageBase64) {
        this.displayedImageBase64 = displayedImageBase64;
    }

    public void setSignatureImage(Bitmap signatureImage) {
        this.signatureImage = signatureImage;
    }

    public void setSignatureImageBase64(String signatureImageBase64) {
        this.signatureImageBase64 = signatureImageBase64;
    }

    public void setNameOfHolder(String nameOfHolder) {
        this.nameOfHolder = nameOfHolder;
    }

    public void setOtherNames(List<String> otherNames) {
        this.otherNames = otherNames;
    }

    public void setFullDateOfBirth(String fullDateOfBirth) {
        this.fullDateOfBirth = fullDateOfBirth;
    }

    public void setPlaceOfBirth(List<String> placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public void setPermanentAddress(List<String> permanentAddress) {
        this.permanentAddress = permanentAddress;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPersonalSummary(String personalSummary) {
        this.personalSummary = personalSummary;
    }

    /**
     * Stores the caller's array itself, so later writes to that array show up here.
     */
    public void setProofOfCitizenship(byte[] proofOfCitizenship) {
        this.proofOfCitizenship = proofOfCitizenship;
    }

    public void setOtherValidTdNumbers(List<String> otherValidTdNumbers) {
        this.otherValidTdNumbers = otherValidTdNumbers;
    }

    public void setCustodyInformation(String custodyInformation) {
        this.custodyInformation = custodyInformation;
    }

    /**
     * The key lives only in memory; it is lost when the object is serialized.
     */
    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * The DG12 date of issue, stored as the caller gives it; DateUtil is not applied here.
     */
    public void setDateOfIssue(String dateOfIssue) {
        this.dateOfIssue = dateOfIssue;
    }

    /**
     * The DG12 issuing authority, stored as given with no check.
     */
    public void setIssuingAuthority(String issuingAuthority) {
        this.issuingAuthority = issuingAuthority;
    }
}

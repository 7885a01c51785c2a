package nfc;

/**
 * The chip read's part of the result: status, message, code and the data read.
 */
public class NfcResponse {
    private String status;
    private String message;
    private String code;
    private PassportData data;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setData(PassportData data) {
        this.data = data;
    }
}

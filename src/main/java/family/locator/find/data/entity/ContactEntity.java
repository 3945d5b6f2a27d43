/*
 * Mutable holder for one contact: id, name, phone numbers and emails, photo URI, lookup key and
 * numeric id, a registered flag and a list of GroupUserBean entries. The class has only getters
 * and setters, and the setters keep the exact list references they are given.
 */
package family.locator.find.data.entity;

import family.locator.find.network.bean.GroupUserBean;

import java.util.List;

public class ContactEntity {

    private String id;

    private String name;

    /**
     * Holds many numbers alongside the single phone field below; nothing in this class keeps the
     * two in step.
     */
    private List<String> phoneList;

    private String phone;

    private List<String> emailList;

    private String photoUri;

    private String currentLookupKey;

    private long currentId;

    private boolean isRegister;

    /**
     * Stays null until setCircleList is called, and so do the other list fields.
     */
    private List<GroupUserBean> circleList;

    public List<GroupUserBean> getCircleList() {
        return circleList;
    }

    public long getCurrentId() {
        return currentId;
    }

    public String getCurrentLookupKey() {
        return currentLookupKey;
    }

    public List<String> getEmailList() {
        return emailList;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public List<String> getPhoneList() {
        return phoneList;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public boolean isRegister() {
        return isRegister;
    }

    public void setCircleList(List<GroupUserBean> circleList) {
        this.circleList = circleList;
    }

    public void setCurrentId(long currentId) {
        this.currentId = currentId;
    }

    public void setCurrentLookupKey(String currentLookupKey) {
        this.currentLookupKey = currentLookupKey;
    }

    public void setEmailList(List<String> emailList) {
        this.emailList = emailList;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneList(List<String> phoneList) {
        this.phoneList = phoneList;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public void setRegister(boolean register) {
        isRegister = register;
    }

    /**
     * Leaves out phoneList, emailList, isRegister and circleList, and quotes currentId as if it
     * were a string.
     */
    @Override
    public String toString() {
        return "ContactEntity{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", photoUri='" + photoUri + '\'' +
                ", currentLookupKey='" + currentLookupKey + '\'' +
                ", currentId='" + currentId + '\'' +
                '}';
    }
}

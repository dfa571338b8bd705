/*
 * Plain data holder for one fan entry: an id, a nickname, an avatar URL, info text and an integer
 * fan status. Each field has a getter and a setter with no checks or conversion.
 */
package cn.ralrinex.bean;

/*
**粉丝的实体类
 */
public class FansBean {
    private String id;
    private String nikname;
    private String headURL;
    private String info;
    /**
     * Stays 0 until setFansStatus is called.
     */
    private int fansStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNikname() {
        return nikname;
    }

    public void setNikname(String nikname) {
        this.nikname = nikname;
    }

    public String getHeadURL() {
        return headURL;
    }

    public void setHeadURL(String headURL) {
        this.headURL = headURL;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getFansStatus() {
        return fansStatus;
    }

    public void setFansStatus(int fansStatus) {
        this.fansStatus = fansStatus;
    }
}

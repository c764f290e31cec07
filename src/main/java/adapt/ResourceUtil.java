/*
 * Plain holder for four strings (ok, cancel, smartPlug, hint); each getter returns its field as
 * stored and each setter replaces it, so unset fields stay null.
 */
package adapt;

public class ResourceUtil {

    private String ok, cancel, smartPlug, hint;

    public String getCancel() {
        return cancel;
    }

    public String getHint() {
        return hint;
    }

    public String getOk() {
        return ok;
    }

    public String getSmartPlug() {
        return smartPlug;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setOk(String ok) {
        this.ok = ok;
    }

    public void setSmartPlug(String smartplug) {
        this.smartPlug = smartplug;
    }

}

package family.locator.find.network.bean;

/**
 * Reply that carries only the result code: {"ret": 200}.
 */
public class BaseBean {
    private int ret;

    public int getRet() {
        return ret;
    }
}

package family.locator.find.network.bean;

/**
 * Reply to binding an account: {"ret", "msg", "data": {"bind_exists": bool, "user_info": UserBean}}.
 */
public class BindAccountBean {
    private int ret;
    private DataBean data;

    public int getRet() {
        return ret;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private boolean bind_exists;
        private UserBean user_info;

        public boolean isBindExists() {
            return bind_exists;
        }

        public UserBean getUserInfo() {
            return user_info;
        }
    }
}

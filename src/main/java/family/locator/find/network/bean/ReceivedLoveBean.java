/*
 * Carries a reply that lists received love entries: a ret code, a message, and a DataBean with a
 * last_timestamp and a list of ReceiveLoveBean items. Each item ties a user and a group to a love
 * level, a text and a receive time. Nothing has a default, so an unfilled reply has null msg and
 * data and ret 0. No toString is defined here, so printing shows Object's default form.
 */
package family.locator.find.network.bean;

import java.util.List;

public class ReceivedLoveBean {
    private DataBean data;
    private String msg;
    private int ret;

    public DataBean getData() {
        return this.data;
    }

    public String getMsg() {
        return this.msg;
    }

    public int getRet() {
        return this.ret;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public static class DataBean {
        /**
         * Held as an int, so its range tops out at 2,147,483,647, while each item's
         * receive_timestamp is a long.
         */
        private int last_timestamp;
        /**
         * Null until set, so code that loops over it must handle null.
         */
        private List<ReceiveLoveBean> receive_love;

        public int getLast_timestamp() {
            return this.last_timestamp;
        }

        public List<ReceiveLoveBean> getReceive_love() {
            return this.receive_love;
        }

        public void setLast_timestamp(int last_timestamp) {
            this.last_timestamp = last_timestamp;
        }

        public void setReceive_love(List<ReceiveLoveBean> receive_love) {
            this.receive_love = receive_love;
        }

        /**
         * One received entry; group_info and user_info reuse the GroupInfoBean and UserBean types
         * from the group replies.
         */
        public static class ReceiveLoveBean {
            private GroupInfoBean group_info;
            private int love_level;
            private String love_text;
            private long receive_timestamp;
            private UserBean user_info;

            public GroupInfoBean getGroup_info() {
                return this.group_info;
            }

            public int getLove_level() {
                return this.love_level;
            }

            public String getLove_text() {
                return this.love_text;
            }

            public long getReceive_timestamp() {
                return this.receive_timestamp;
            }

            public UserBean getUser_info() {
                return this.user_info;
            }

            public void setGroup_info(GroupInfoBean group_info) {
                this.group_info = group_info;
            }

            public void setLove_level(int love_level) {
                this.love_level = love_level;
            }

            public void setLove_text(String love_text) {
                this.love_text = love_text;
            }

            public void setReceive_timestamp(long receive_timestamp) {
                this.receive_timestamp = receive_timestamp;
            }

            public void setUser_info(UserBean user_info) {
                this.user_info = user_info;
            }
        }
    }
}

/* Stand-in for the Facebook SDK's game request content (com.facebook.share.model). */
package com.facebook.share.model;

public final class GameRequestContent {
    public enum ActionType {
        SEND, ASKFOR
    }

    /**
     * Unlike the SDK's class, which copies the builder's values, this keeps the builder itself, so
     * setters called after build still change the content.
     */
    private final Builder values;

    private GameRequestContent(Builder builder) {
        values = builder;
    }

    public String getData() {
        return values.data;
    }

    @Override
    public String toString() {
        return "GameRequestContent{title=" + values.title + ", message=" + values.message + ", to=" + values.to
                + ", data=" + values.data + ", objectId=" + values.objectId + ", actionType=" + values.actionType + "}";
    }

    public static class Builder {
        private String title;
        private String message;
        private String to;
        private String data;
        private String objectId;
        private ActionType actionType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setObjectId(String objectId) {
            this.objectId = objectId;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}

// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): a game request.
package com.facebook.share.model;

import android.os.Bundle;

/**
 * Built requests share the builder's Bundle, so later setters change them, unlike the Facebook
 * SDK's immutable content.
 */
public final class GameRequestContent extends ShareModel {
    GameRequestContent(Bundle params) {
        super(params);
    }

    public enum ActionType { SEND, ASKFOR, TURN }

    public static final class Builder {
        private final Bundle params = new Bundle();

        public Builder setMessage(String message) { params.putString("message", message); return this; }

        public Builder setTitle(String title) { params.putString("title", title); return this; }

        public Builder setTo(String to) { params.putString("to", to); return this; }

        public Builder setActionType(ActionType actionType) { params.putString("action_type", actionType.name()); return this; }

        public Builder setObjectId(String objectId) { params.putString("object_id", objectId); return this; }

        public Builder setData(String data) { params.putString("data", data); return this; }

        public GameRequestContent build() {
            return new GameRequestContent(params);
        }
    }
}

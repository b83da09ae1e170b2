// Stand-in for Firebase's FirebaseOptions (com.google.firebase:firebase-common): the project
// settings an app is initialized with. Only the builder members the app calls.
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        gcmSenderId = builder.gcmSenderId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String gcmSenderId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            return this;
        }

        /** Like the real builder, refuses options without an application id or API key. */
        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty() || apiKey == null || apiKey.isEmpty()) {
                throw new IllegalStateException("ApplicationId and ApiKey must be set");
            }
            return new FirebaseOptions(this);
        }
    }
}

// Stand-in for the Firebase client's FirebaseOptions (com.google.firebase:firebase-common): the
// real SDK needs Google Play services and Google's servers, which this machine lacks.
package com.google.firebase;

/** The settings that a FirebaseApp starts with. */
public final class FirebaseOptions {

    private final String apiKey;
    private final String applicationId;
    private final String projectId;
    private final String gcmSenderId;

    private FirebaseOptions(Builder b) {
        apiKey = b.apiKey;
        applicationId = b.applicationId;
        projectId = b.projectId;
        gcmSenderId = b.gcmSenderId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String projectId;
        private String gcmSenderId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            // The Firebase SDK's build throws IllegalStateException when the application id is
            // missing or blank; this stub builds with any values, null included.
            return new FirebaseOptions(this);
        }
    }
}

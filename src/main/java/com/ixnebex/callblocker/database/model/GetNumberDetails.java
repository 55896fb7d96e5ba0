package com.ixnebex.callblocker.database.model;

/**
 * The server's number status answer: per reported category, its status and report count.
 */
public class GetNumberDetails {

    public static class CategoryDetails {
        private final String status;
        private final String count;

        public CategoryDetails(String status, String count) {
            this.status = status;
            this.count = count;
        }

        public String getStatus() {
            return status;
        }

        public String getCount() {
            return count;
        }
    }
}

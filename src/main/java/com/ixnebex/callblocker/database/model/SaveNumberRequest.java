package com.ixnebex.callblocker.database.model;

/**
 * A number the operator check found, with its operator and circle, for ApiClient.saveNumber.
 */
public class SaveNumberRequest {

    private final String number;
    private final Details details;

    public SaveNumberRequest(String number, Details details) {
        this.number = number;
        this.details = details;
    }

    public String getNumber() {
        return number;
    }

    public Details getDetails() {
        return details;
    }

    public static class Details {
        private final String operatorId;
        private final String circleId;
        private final String productType;

        public Details(String operatorId, String circleId, String productType) {
            this.operatorId = operatorId;
            this.circleId = circleId;
            this.productType = productType;
        }

        public String getOperatorId() {
            return operatorId;
        }

        public String getCircleId() {
            return circleId;
        }

        public String getProductType() {
            return productType;
        }
    }
}

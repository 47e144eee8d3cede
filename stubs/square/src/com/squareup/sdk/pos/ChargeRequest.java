/*
 * Stand-in for the Square Point of Sale SDK's charge request, with its builder and the success
 * and error results that PosClient reads: only the members the app calls.
 */
package com.squareup.sdk.pos;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class ChargeRequest {

    /**
     * Only CARD exists in this stub, unlike the Square SDK, which also has CARD_ON_FILE, CASH and
     * OTHER, so the builder's default of all tender types means card only here.
     */
    public enum TenderType {
        CARD
    }

    /**
     * The Square SDK has more codes than these, such as NO_NETWORK; PosClient reads any such code
     * in a result as UNEXPECTED here.
     */
    public enum ErrorCode {
        ILLEGAL_LOCATION_ID,
        TRANSACTION_ALREADY_IN_PROGRESS,
        TRANSACTION_CANCELED,
        UNEXPECTED
    }

    /**
     * The amount is in the currency's smallest unit, cents for USD.
     */
    public final int totalAmount;
    public final CurrencyCode currencyCode;
    public final String locationId;
    public final Set<TenderType> tenderTypes;
    public final String note;
    public final String requestMetadata;
    public final long autoReturnMillis;

    private ChargeRequest(Builder builder) {
        totalAmount = builder.totalAmount;
        currencyCode = builder.currencyCode;
        locationId = builder.locationId;
        tenderTypes = builder.tenderTypes;
        note = builder.note;
        requestMetadata = builder.requestMetadata;
        autoReturnMillis = builder.autoReturnMillis;
    }

    public static final class Builder {
        private final int totalAmount;
        private final CurrencyCode currencyCode;
        private String locationId;
        private Set<TenderType> tenderTypes = EnumSet.allOf(TenderType.class);
        private String note;
        private String requestMetadata;
        private long autoReturnMillis;

        public Builder(int totalAmount, CurrencyCode currencyCode) {
            this.totalAmount = totalAmount;
            this.currencyCode = currencyCode;
        }

        public Builder enforceBusinessLocation(String locationId) {
            this.locationId = locationId;
            return this;
        }

        public Builder restrictTendersTo(TenderType... tenderTypes) {
            this.tenderTypes = EnumSet.copyOf(Arrays.asList(tenderTypes));
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder requestMetadata(String requestMetadata) {
            this.requestMetadata = requestMetadata;
            return this;
        }

        public Builder autoReturn(long timeout, TimeUnit unit) {
            this.autoReturnMillis = unit.toMillis(timeout);
            return this;
        }

        public ChargeRequest build() {
            return new ChargeRequest(this);
        }
    }

    public static final class Success {
        public final String serverTransactionId;
        public final String clientTransactionId;
        public final String requestMetadata;

        Success(String serverTransactionId, String clientTransactionId, String requestMetadata) {
            this.serverTransactionId = serverTransactionId;
            this.clientTransactionId = clientTransactionId;
            this.requestMetadata = requestMetadata;
        }
    }

    public static final class Error {
        public final ErrorCode code;
        public final String debugDescription;

        Error(ErrorCode code, String debugDescription) {
            this.code = code;
            this.debugDescription = debugDescription;
        }
    }
}

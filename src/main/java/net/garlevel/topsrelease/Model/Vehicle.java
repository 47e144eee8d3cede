/*
 * Vehicle holds one record read from a JSON object, keeping every value as a String. It has two
 * groups of fields filled from different keys: lot and auction fields such as "Make" and "VIN",
 * and call and dispatch fields such as "VEHICLE_MAKE" and "CALlCallKey". Getters return the stored
 * text, and only destination and body can be changed afterwards. The Parcel constructor and
 * writeToParcel move the same fields in the same order, so a Vehicle sent through CREATOR comes
 * back with equal values, nulls included.
 */
package net.garlevel.topsrelease.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both Serializable and Parcelable are implemented, and every instance field is a String, so
 * either route can carry the whole record. Several pairs of fields hold similar data from
 * different keys, such as Make and make, or VIN and vin. Each pair is stored and read separately.
 */
public class Vehicle  implements Serializable, Parcelable {

    //    Flow box

    private String callKey;
    private String callTaken;
    private String callETA;
    private String callETAPast;
    private String PONumber;
    /**
     * The JSON constructor never assigns this field, so it is null unless a Parcel supplied a
     * value.
     */
    private String callCompleteTime;
    private String membershipNum;
    private String customerName;
    private String customerEmail;
    private String contactName;
    private String contactNumber;
    private String ownerName;
    private String ownerPhone;
    private String location;
    private String destination;
    private String locLat;
    private String locLon;
    private String desLat;
    private String desLon;
    private String year;
    private String make;
    private String model;
    private String color;
    private String vDescription;
    private String body;
    private String licensePlate;
    private String plateState;
    /**
     * The JSON constructor never sets this, so getPoliceCallKey returns null for objects built
     * from JSON.
     */
    private String policeCallKey;
    private String vin;
    private String odometer;
    private String otherInfo;
    /**
     * Filled from the key "ExtraVehicleInfo". It is separate from otherInfo, which comes from
     * "CALvc30ExtraVehicleInfo".
     */
    private String ExtraVehicleInfo;
    private String reasonType;



    //    End Flow box

    //Call List prams
    private String dispatchStatus;
    private String dispatchKey;
    private String callListDispatchKey;
    /**
     * The JSON constructor never assigns this; only the Parcel constructor can give it a value.
     */
    private String numDispatchesOnCall;
    /**
     * Declared with the call-list fields, but the constructor fills it and TagState from the plain
     * "TagNumber" and "TagState" keys, together with the lot fields.
     */
    private String TagNumber;
    private String TagState;
    private String LienStatus;

    //End call List prams

    private String AuctionDate, BodyType, CallKey, Color, DateIn, LastKnownLatitude, LastKnownLongitude,
            LotKey, LotLocation, LotName, Make, Model, Odometer, VIN, Year, InvoiceNumber;


    /**
     * Each field the constructor assigns gets the key's text, or "" when the key is absent or
     * holds JSON null, so those getters never return null. For example, {"Make":"Ford"} gives
     * getMake() "Ford", while getVIN() and the lower-case make both return "". A key holding a
     * non-text value goes through getString, and any JSONException it raises leaves the
     * constructor.
     */
    public Vehicle(JSONObject object) throws JSONException {
        // With a null object every field stays null, including those that would otherwise default
        // to "", so callers must handle null getters in that case.
        if (object == null) return;

        // Lot and auction fields read from keys named like the fields themselves.
        if(object.isNull("AuctionDate")) AuctionDate = ""; else AuctionDate = object.getString("AuctionDate");
        if(object.isNull("BodyType")) BodyType = ""; else BodyType = object.getString("BodyType");
        if(object.isNull("CallKey")) CallKey = ""; else CallKey = object.getString("CallKey");
        if(object.isNull("Color")) Color = ""; else Color = object.getString("Color");
        if(object.isNull("DateIn")) DateIn = ""; else DateIn = object.getString("DateIn");
        if(object.isNull("ExtraVehicleInfo")) ExtraVehicleInfo = ""; else ExtraVehicleInfo = object.getString("ExtraVehicleInfo");
        if(object.isNull("LastKnownLatitude")) LastKnownLatitude = ""; else LastKnownLatitude = object.getString("LastKnownLatitude");
        if(object.isNull("LastKnownLongitude")) LastKnownLongitude = ""; else LastKnownLongitude = object.getString("LastKnownLongitude");
        if(object.isNull("LotKey")) LotKey = ""; else LotKey = object.getString("LotKey");
        if(object.isNull("LotLocation")) LotLocation = ""; else LotLocation = object.getString("LotLocation");
        if(object.isNull("LotName")) LotName = ""; else LotName = object.getString("LotName");
        if(object.isNull("Make")) Make = ""; else Make = object.getString("Make");
        if(object.isNull("Model")) Model = ""; else Model = object.getString("Model");
        if(object.isNull("Odometer")) Odometer = ""; else Odometer = object.getString("Odometer");
        if(object.isNull("TagNumber")) TagNumber = ""; else TagNumber = object.getString("TagNumber");
        if(object.isNull("TagState")) TagState = ""; else TagState = object.getString("TagState");
        if(object.isNull("VIN")) VIN = ""; else VIN = object.getString("VIN");
        if(object.isNull("Year")) Year = ""; else Year = object.getString("Year");
        if(object.isNull("LienStatus")) LienStatus = ""; else LienStatus = object.getString("LienStatus");
        if(object.isNull("InvoiceNumber")) InvoiceNumber = ""; else InvoiceNumber = object.getString("InvoiceNumber");

        //Call forwarding Flow Box
        if(object.isNull("DispatchStatusKey")) dispatchStatus = ""; else dispatchStatus = object.getString("DispatchStatusKey");
        if(object.isNull("DISlDispatchKey")) dispatchKey = ""; else dispatchKey = object.getString("DISlDispatchKey");
        if(object.isNull("CALlCallKey")) callKey = ""; else callKey = object.getString("CALlCallKey");
        if(object.isNull("CALdCallTaken")) callTaken = ""; else callTaken = object.getString("CALdCallTaken");
        // "CALdETA_Appt" fills callETA and "CALdETA" fills callETAPast, so the two ETA values come
        // from different keys.
        if(object.isNull("CALdETA_Appt")) callETA = ""; else callETA = object.getString("CALdETA_Appt");
        if(object.isNull("CALdETA")) callETAPast = ""; else callETAPast = object.getString("CALdETA");
        if(object.isNull("PO_NUM")) PONumber = ""; else PONumber = object.getString("PO_NUM");
        if(object.isNull("DISCODlDispatchStatusTypeKey")) callListDispatchKey = ""; else callListDispatchKey = object.getString("DISCODlDispatchStatusTypeKey");
        if(object.isNull("CALvc20MembershipNum")) membershipNum = ""; else membershipNum = object.getString("CALvc20MembershipNum");
        if(object.isNull("CUSvc30Name")) customerName = ""; else customerName = object.getString("CUSvc30Name");
        if(object.isNull("CALvc20OwnerPhone")) ownerPhone = ""; else ownerPhone = object.getString("CALvc20OwnerPhone");
        if(object.isNull("CALvc30OwnerName")) ownerName = ""; else ownerName = object.getString("CALvc30OwnerName");
        if(object.isNull("CALvc20ContactPhoneNum")) contactNumber = ""; else contactNumber = object.getString("CALvc20ContactPhoneNum");
        if(object.isNull("CALvc30ContactName")) contactName = ""; else contactName = object.getString("CALvc30ContactName");
        if(object.isNull("CUSTOMER_EMAIL")) customerEmail = ""; else customerEmail = object.getString("CUSTOMER_EMAIL");
        if(object.isNull("CALvc100Location")) location = ""; else location = object.getString("CALvc100Location");
        // "Location" is read after "CALvc100Location" and overwrites it, so it wins when both keys
        // hold a value. When it is absent or null, the prefixed key's value stays. Swapping the two
        // lines changes which one wins; the same holds for Destination below.
        if(!object.isNull("Location")) location = object.getString("Location");
        if(object.isNull("CALvc100Destination")) destination = ""; else destination = object.getString("CALvc100Destination");
        if(!object.isNull("Destination")) destination = object.getString("Destination");
        // Coordinates are stored as text and never parsed, so whatever the JSON holds, including
        // "", reaches the caller unchanged.
        if(object.isNull("LocationLatitude")) locLat = ""; else locLat = object.getString("LocationLatitude");
        if(object.isNull("LocationLongitude")) locLon = ""; else locLon = object.getString("LocationLongitude");
        if(object.isNull("DestinationLatitude")) desLat = ""; else desLat = object.getString("DestinationLatitude");
        if(object.isNull("DestinationLongitude")) desLon = ""; else desLon = object.getString("DestinationLongitude");
        // The VEHICLE_ keys fill the lower-case fields, which are separate from the lot fields.
        // JSON holding only "Year":"2015" gives getYear() "2015", while year stays "".
        if(!object.isNull("VEHICLE_YEAR")) year = object.getString("VEHICLE_YEAR"); else year = "";
        if(!object.isNull("VEHICLE_MAKE")) make = object.getString("VEHICLE_MAKE"); else make = "";
        if(!object.isNull("VEHICLE_MODEL")) model = object.getString("VEHICLE_MODEL"); else model = "";
        if(!object.isNull("VEHICLE_COLOR")) color = object.getString("VEHICLE_COLOR"); else color = "";
        if(!object.isNull("TWTvc50Description")) vDescription = object.getString("TWTvc50Description"); else vDescription = "";
        if(!object.isNull("VEHICLE_BODY")) body = object.getString("VEHICLE_BODY"); else body = "";
        if(!object.isNull("VEHICLE_LICENSE")) licensePlate = object.getString("VEHICLE_LICENSE"); else licensePlate = "";
        if(!object.isNull("VEHICLE_LICENSE_STATE")) plateState = object.getString("VEHICLE_LICENSE_STATE"); else plateState = "";
        // vin comes from "VEHICLE_VIN" and is returned by getVin(). VIN comes from "VIN" and is
        // returned by getVIN(); the two are never merged.
        if(object.isNull("VEHICLE_VIN")) vin = ""; else vin = object.getString("VEHICLE_VIN");
        if(object.isNull("VEHICLE_ODOMETER")) odometer = ""; else odometer = object.getString("VEHICLE_ODOMETER");
        // otherInfo takes "CALvc30ExtraVehicleInfo", unlike ExtraVehicleInfo above, which reads
        // the unprefixed key.
        if(object.isNull("CALvc30ExtraVehicleInfo")) otherInfo = ""; else otherInfo = object.getString("CALvc30ExtraVehicleInfo");
        // This is the last assignment. callCompleteTime, policeCallKey and numDispatchesOnCall are
        // left unset by this constructor.
        if(object.isNull("ReasonType")) reasonType = ""; else reasonType = object.getString("ReasonType");

    }

    /**
     * For the lot getters below, the value is "" when the key was absent or null, and null only
     * when the constructor received a null object.
     */
    public String getAuctionDate() {
        return AuctionDate;
    }

    public String getCallKey() {
        return CallKey;
    }

    /**
     * Returns the field filled from "Make", not the one from "VEHICLE_MAKE", which is the
     * lower-case make.
     */
    public String getMake() {
        return Make;
    }
    public String getBodyType() {
        return BodyType;
    }

    public String getDateIn() {
        return DateIn;
    }

    public String getExtraVehicleInfo() {
        return ExtraVehicleInfo;
    }

    public String getLastKnownLatitude() {
        return LastKnownLatitude;
    }

    public String getLastKnownLongitude() {
        return LastKnownLongitude;
    }

    public String getLotKey() {
        return LotKey;
    }

    public String getLotLocation() {
        return LotLocation;
    }

    public String getLotName() {
        return LotName;
    }

    public String getModel() {
        return Model;
    }

    public String getOdometer() {
        return Odometer;
    }

    public String getTagNumber() {
        return TagNumber;
    }

    public String getTagState() {
        return TagState;
    }

    /**
     * Returns the value from the "VIN" key; getVin() further down returns the value from
     * "VEHICLE_VIN".
     */
    public String getVIN() {
        return VIN;
    }

    public String getYear() {
        return Year;
    }

    public String getLienStatus() {
        return LienStatus;
    }

    public String getColor() {
        return Color;
    }

    public String getInvoiceNumber() {
        return InvoiceNumber;
    }

    /**
     * The call getters below return fields read from the prefixed keys, with "" for absent keys.
     */
    public String getDispatchKey() {
        return dispatchKey;
    }

    public String getCallTaken() {
        return callTaken;
    }

    public String getCallETA() {
        return callETA;
    }

    public String getCallETAPast() {
        return callETAPast;
    }

    public String getPONumber() {
        return PONumber;
    }

    /**
     * Always null for JSON-built objects, since no key fills callCompleteTime.
     */
    public String getCallCompleteTime() {
        return callCompleteTime;
    }

    public String getCallListDispatchKey() {
        return callListDispatchKey;
    }

    public String getMembershipNum() {
        return membershipNum;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerPhone() {
        return ownerPhone;
    }

    /**
     * When both keys hold a value, this returns the text from "Location", because the constructor
     * reads it last.
     */
    public String getLocation() {
        return location;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Takes any value without checks, null included. destination is written to the Parcel, so the
     * new value survives a round trip through CREATOR.
     */
    public void setDestination(String newDestination) {this.destination = newDestination; }

    public String getLocLat() {
        return locLat;
    }

    public String getLocLon() {
        return locLon;
    }

    public String getDesLat() {
        return desLat;
    }

    public String getDesLon() {
        return desLon;
    }

    /**
     * Filled from "TWTvc50Description", not from any VEHICLE_ key.
     */
    public String getvDescription() {
        return vDescription;
    }

    public String getBody() {
        return body;
    }

    /**
     * body is the field from "VEHICLE_BODY". BodyType, from "BodyType", is a different field and
     * is left unchanged here.
     */
    public void setBody(String newBody) {this.body = newBody; }

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getPlateState() {
        return plateState;
    }

    /**
     * Null unless the object was rebuilt from a Parcel that carried a value.
     */
    public String getPoliceCallKey() {
        return policeCallKey;
    }

    /**
     * Returns the "VEHICLE_VIN" value, which is separate from getVIN().
     */
    public String getVin() {
        return vin;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public String getReasonType() {
        return reasonType;
    }

    /**
     * Null for JSON-built objects, because only the Parcel constructor assigns
     * numDispatchesOnCall.
     */
    public String getNumDispatchesOnCall() {
        return numDispatchesOnCall;
    }

    /**
     * Reads strings in exactly the order writeToParcel writes them. A new field must go in at the
     * same position in both methods, or every later field gets its neighbour's value.
     */
    protected Vehicle(Parcel in) {
        AuctionDate = in.readString();
        BodyType = in.readString();
        CallKey = in.readString();
        Color = in.readString();
        DateIn = in.readString();
        ExtraVehicleInfo = in.readString();
        LastKnownLatitude = in.readString();
        LastKnownLongitude = in.readString();
        LotKey = in.readString();
        LotLocation = in.readString();
        LotName = in.readString();
        Make = in.readString();
        Model = in.readString();
        Odometer = in.readString();
        TagNumber = in.readString();
        TagState = in.readString();
        VIN = in.readString();
        Year = in.readString();
        LienStatus = in.readString();
        InvoiceNumber = in.readString();
        // This is where the call fields start. They follow the lot fields here and in
        // writeToParcel in the same order.
        dispatchStatus = in.readString();
        dispatchKey= in.readString();
        callKey = in.readString();
        callTaken = in.readString();
        callETA = in.readString();
        callETAPast = in.readString();
        PONumber = in.readString();
        callCompleteTime = in.readString();
        membershipNum = in.readString();
        customerName = in.readString();
        customerEmail = in.readString();
        contactName = in.readString();
        contactNumber = in.readString();
        ownerName = in.readString();
        ownerPhone = in.readString();
        location = in.readString();
        destination = in.readString();
        locLat = in.readString();
        locLon = in.readString();
        desLat = in.readString();
        desLon = in.readString();
        year = in.readString();
        make = in.readString();
        model = in.readString();
        color = in.readString();
        vDescription = in.readString();
        body = in.readString();
        licensePlate = in.readString();
        plateState = in.readString();
        vin = in.readString();
        odometer = in.readString();
        otherInfo = in.readString();
        reasonType = in.readString();
        // callListDispatchKey sits near the end in both methods, not beside the other call fields.
        // Its position has to stay the same in both lists.
        callListDispatchKey = in.readString();
        numDispatchesOnCall = in.readString();
        // policeCallKey is read last, matching the final writeString in writeToParcel.
        policeCallKey = in.readString();
    }

    /**
     * Android uses this to rebuild a Vehicle from a Parcel by calling the protected constructor.
     * newArray only allocates an array of nulls of the requested size.
     */
    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    /**
     * Returns 0 because the object holds only Strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field as a String, nulls included, and ignores flags. The order here is the
     * contract that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(AuctionDate);
        dest.writeString(BodyType);
        dest.writeString(CallKey);
        dest.writeString(Color);
        dest.writeString(DateIn);
        dest.writeString(ExtraVehicleInfo);
        dest.writeString(LastKnownLatitude);
        dest.writeString(LastKnownLongitude);
        dest.writeString(LotKey);
        dest.writeString(LotLocation);
        dest.writeString(LotName);
        dest.writeString(Make);
        dest.writeString(Model);
        dest.writeString(Odometer);
        dest.writeString(TagNumber);
        dest.writeString(TagState);
        dest.writeString(VIN);
        dest.writeString(Year);
        dest.writeString(LienStatus);
        dest.writeString(InvoiceNumber);
        // dispatchStatus is written even though it has no getter, so it is kept across a Parcel
        // round trip.
        dest.writeString(dispatchStatus);
        dest.writeString(dispatchKey);
        dest.writeString(callKey);
        dest.writeString(callTaken);
        dest.writeString(callETA);
        dest.writeString(callETAPast);
        dest.writeString(PONumber);
        dest.writeString(callCompleteTime);
        dest.writeString(membershipNum);
        dest.writeString(customerName);
        dest.writeString(customerEmail);
        dest.writeString(contactName);
        dest.writeString(contactNumber);
        dest.writeString(ownerName);
        dest.writeString(ownerPhone);
        dest.writeString(location);
        dest.writeString(destination);
        dest.writeString(locLat);
        dest.writeString(locLon);
        dest.writeString(desLat);
        dest.writeString(desLon);
        dest.writeString(year);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(color);
        dest.writeString(vDescription);
        dest.writeString(body);
        dest.writeString(licensePlate);
        dest.writeString(plateState);
        dest.writeString(vin);
        dest.writeString(odometer);
        dest.writeString(otherInfo);
        dest.writeString(reasonType);
        dest.writeString(callListDispatchKey);
        dest.writeString(numDispatchesOnCall);
        // This must stay the final write, because the Parcel constructor reads policeCallKey last.
        dest.writeString(policeCallKey);
    }
}

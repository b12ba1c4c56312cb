/*
 * Plain holder of raw byte fields for one service entry: ensemble id, service id, label flag and
 * label name arrays, and the ptyTable, ptyStatic and ptydynammic bytes, each with a getter and a
 * setter. Nothing is decoded or checked; values are stored and returned exactly as given.
 */
package com.dalnelix.dab;

import java.io.Serializable;

/**
 * All fields are non-transient, so every byte and array field is written when an instance is
 * serialized.
 */
public class DabServiceInfo implements Serializable {

    private byte ensembleId;
    /**
     * The getter returns this same array, so a caller that changes its contents changes this
     * object.
     */
    private byte[] serviceId;
    private byte serviceCf;
    private byte[] serviceLabelFlag;
    private byte[] serviceLabelName;
    private byte ptyTable;
    private byte ptyStatic;
    private byte ptydynammic;

    /**
     * Array arguments are stored by reference and not copied, so later changes to the caller's
     * arrays show through the getters.
     */
    public DabServiceInfo(byte ensembleId,byte[] serviceId, byte serviceCf, byte[] serviceLabelFlag, byte[] serviceLabelName, byte ptyTable, byte ptyStatic, byte ptydynammic) {
        this.ensembleId = ensembleId;
        this.serviceId = serviceId;
        this.serviceCf = serviceCf;
        this.serviceLabelFlag = serviceLabelFlag;
        this.serviceLabelName = serviceLabelName;
        this.ptyTable = ptyTable;
        this.ptyStatic = ptyStatic;
        this.ptydynammic = ptydynammic;
    }

    public byte[] getServiceId() {
        return serviceId;
    }

    public byte getServiceCf() {
        return serviceCf;
    }

    public byte[] getServiceLabelFlag() {
        return serviceLabelFlag;
    }

    public byte[] getServiceLabelName() {
        return serviceLabelName;
    }

    public byte getPtyTable() {
        return ptyTable;
    }

    public byte getPtyStatic() {
        return ptyStatic;
    }

    public byte getPtydynammic() {
        return ptydynammic;
    }

    public void setServiceId(byte[] serviceId) {
        this.serviceId = serviceId;
    }

    public void setServiceCf(byte serviceCf) {
        this.serviceCf = serviceCf;
    }

    public void setServiceLabelFlag(byte[] serviceLabelFlag) {
        this.serviceLabelFlag = serviceLabelFlag;
    }

    public void setServiceLabelName(byte[] serviceLabelName) {
        this.serviceLabelName = serviceLabelName;
    }

    public void setPtyTable(byte ptyTable) {
        this.ptyTable = ptyTable;
    }

    public void setPtyStatic(byte ptyStatic) {
        this.ptyStatic = ptyStatic;
    }

    public void setPtydynammic(byte ptydynammic) {
        this.ptydynammic = ptydynammic;
    }

    public byte getEnsembleId() {
        return ensembleId;
    }

    public void setEnsembleId(byte ensembleId) {
        this.ensembleId = ensembleId;
    }
}

/*
 * Serializable snapshot of the programme now playing, made of thirteen raw fields: the frequency
 * index, ensemble identity and label, service identity and label, and three programme-type bytes.
 * All values are set together in the constructor and can then be read or overwritten one by one.
 * No field is checked or decoded here, so label bytes and character-set values stay in whatever
 * form the caller supplied.
 */
package com.dalnelix.dab;

import java.io.Serializable;

public class DabPlayInfo implements Serializable {
    /* 当前节目信息，用于在 DAB 当前节目显示 */
    private byte	frequencyIndex	;	//频率索引
    private byte	ecc				;	//扩展国家代码
    private byte[]	ensembleId		;	//组群ID
    private byte	ensembleCf		;	//组群字符集
    private byte[]	ensembleLabelFlag	;	//组群标签 字符集标记
    private byte[]	ensembleLabelName	;	//组群标签 标签名称
    private byte[]	serviceId		;	//当前节目服务ID
    private byte	serviceCf		;	//服务字符集
    private byte[]	serviceLabelFlag	;	//服务标签 字符集标记
    private byte[]	serviceLabelName	;	//服务标签 标签名称
    private byte	ptyTable		;	//节目类型表
    private byte	ptyStatic		;	//静态节目类型
    private byte	ptydynammic		;	//动态节目类型

    /**
     * Parameters map one-to-one, in order, onto the fields; array arguments are stored by
     * reference, so a caller that reuses a buffer for the next update would also change this
     * object.
     */
    public DabPlayInfo(byte byFrequencyIndex, byte byEcc, byte[] cEnsembleId,
                       byte byteEnsembleCf, byte[] chEnsembleLabelFlag, byte[] chEnsembleLabelName,
                       byte[] ByServiceId, byte byteServiceCf, byte[] chServiceLabelFlag,
                       byte[] chServiceLabelName, byte ptyTable1, byte ptyStatic1,
                       byte ptydynammic1) {
        frequencyIndex = byFrequencyIndex;
        ecc = byEcc;
        // Null arrays are accepted as is; the matching getter then returns null.
        ensembleId = cEnsembleId;
        ensembleCf = byteEnsembleCf;
        ensembleLabelFlag = chEnsembleLabelFlag;
        ensembleLabelName = chEnsembleLabelName;
        serviceId = ByServiceId;
        serviceCf = byteServiceCf;
        serviceLabelFlag = chServiceLabelFlag;
        serviceLabelName = chServiceLabelName;
        // The three programme-type bytes are independent; nothing here checks that the static and
        // dynamic values fit the table selected by ptyTable.
        ptyTable = ptyTable1;
        ptyStatic = ptyStatic1;
        ptydynammic = ptydynammic1;
    }

    public byte getFrequencyIndex() {
        return frequencyIndex;
    }

    public void setFrequencyIndex(byte frequencyIndex) {
        this.frequencyIndex = frequencyIndex;
    }

    public byte getEcc() {
        return ecc;
    }

    public void setEcc(byte ecc) {
        this.ecc = ecc;
    }

    /**
     * Returns the stored array itself, not a copy; the same holds for every byte[] getter in this
     * class.
     */
    public byte[] getEnsembleId() {
        return ensembleId;
    }

    public void setEnsembleId(byte[] ensembleId) {
        this.ensembleId = ensembleId;
    }

    public byte getEnsembleCf() {
        return ensembleCf;
    }

    public void setEnsembleCf(byte ensembleCf) {
        this.ensembleCf = ensembleCf;
    }

    public byte[] getEnsembleLabelFlag() {
        return ensembleLabelFlag;
    }

    public void setEnsembleLabelFlag(byte[] ensembleLabelFlag) {
        this.ensembleLabelFlag = ensembleLabelFlag;
    }

    public byte[] getEnsembleLabelName() {
        return ensembleLabelName;
    }

    public void setEnsembleLabelName(byte[] ensembleLabelName) {
        this.ensembleLabelName = ensembleLabelName;
    }

    public byte[] getServiceId() {
        return serviceId;
    }

    /**
     * Swapping in a new array does not touch serviceLabelName or serviceCf; keep the service
     * fields consistent when updating one of them.
     */
    public void setServiceId(byte[] serviceId) {
        this.serviceId = serviceId;
    }

    public byte getServiceCf() {
        return serviceCf;
    }

    public void setServiceCf(byte serviceCf) {
        this.serviceCf = serviceCf;
    }

    public byte[] getServiceLabelFlag() {
        return serviceLabelFlag;
    }

    public void setServiceLabelFlag(byte[] serviceLabelFlag) {
        this.serviceLabelFlag = serviceLabelFlag;
    }

    public byte[] getServiceLabelName() {
        return serviceLabelName;
    }

    public void setServiceLabelName(byte[] serviceLabelName) {
        this.serviceLabelName = serviceLabelName;
    }

    public byte getPtyTable() {
        return ptyTable;
    }

    public void setPtyTable(byte ptyTable) {
        this.ptyTable = ptyTable;
    }

    public byte getPtyStatic() {
        return ptyStatic;
    }

    public void setPtyStatic(byte ptyStatic) {
        this.ptyStatic = ptyStatic;
    }

    public byte getPtydynammic() {
        return ptydynammic;
    }

    public void setPtydynammic(byte ptydynammic) {
        this.ptydynammic = ptydynammic;
    }
}

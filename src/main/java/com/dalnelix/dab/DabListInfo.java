/*
 * Serializable holder for one DAB ensemble entry shown in the programme list: raw byte fields
 * filled by the constructor, plus a list of DabServiceInfo entries appended one at a time. Byte
 * arrays are kept by reference, so getters hand back the same arrays the caller passed in, and
 * later changes to those arrays show through here.
 */
package com.dalnelix.dab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DabListInfo implements Serializable {
    /* 节目组信息，用于在 DAB 节目列表显示 */
    private byte	ensembleNum		;	//节目组编号
    private byte	ensembleIndex	;	//节目组索引
    private byte	frequencyIndex	;	//频率索引
    private byte	ecc				;	//扩展标识代码
    private byte[]	ensembleId		;	//节目组ID
    private byte	ensembleCf		;	//节目组字符集
    private byte[]	ensembleLabelFlag	;	//节目组标签标记
    private byte[]	ensembleLabelName	;	//节目组标签名
    private byte	serviceNum		;	//节目数量
    /**
     * Starts empty and grows only through setServiceInfo, or is swapped wholesale by
     * setServiceName; its size is not tied to serviceNum.
     */
    private List<DabServiceInfo> serviceName = new ArrayList<>();	//节目名

    /**
     * Leaves the service list empty; entries must be added afterwards with setServiceInfo.
     */
    public DabListInfo(byte m_nEnsembleNum, byte m_nEnsembleIndex, byte m_nFrequencyIndex, byte m_nECC, byte[] m_EnsembleID, byte m_cEnsembleCF, byte[] m_EnsembleLabelFlag, byte[] m_EnsembleLabelName, byte m_byServiceNum) {
        ensembleNum = m_nEnsembleNum;
        ensembleIndex = m_nEnsembleIndex;
        frequencyIndex = m_nFrequencyIndex;
        ecc = m_nECC;
        ensembleId = m_EnsembleID;
        ensembleCf = m_cEnsembleCF;
        ensembleLabelFlag = m_EnsembleLabelFlag;
        ensembleLabelName = m_EnsembleLabelName;
        serviceNum = m_byServiceNum;
    }

    public byte getEnsembleNum() {
        return ensembleNum;
    }

    public byte getEnsembleIndex() {
        return ensembleIndex;
    }

    public byte getFrequencyIndex() {
        return frequencyIndex;
    }

    public byte getEcc() {
        return ecc;
    }

    public byte[] getEnsembleId() {
        return ensembleId;
    }

    public byte getEnsembleCf() {
        return ensembleCf;
    }

    public byte[] getEnsembleLabelFlag() {
        return ensembleLabelFlag;
    }

    public byte[] getEnsembleLabelName() {
        return ensembleLabelName;
    }

    public byte getServiceNum() {
        return serviceNum;
    }

    public void setEnsembleNum(byte ensembleNum) {
        this.ensembleNum = ensembleNum;
    }

    public void setEnsembleIndex(byte ensembleIndex) {
        this.ensembleIndex = ensembleIndex;
    }

    public void setFrequencyIndex(byte frequencyIndex) {
        this.frequencyIndex = frequencyIndex;
    }

    public void setEcc(byte ecc) {
        this.ecc = ecc;
    }

    public void setEnsembleId(byte[] ensembleId) {
        this.ensembleId = ensembleId;
    }

    public void setEnsembleCf(byte ensembleCf) {
        this.ensembleCf = ensembleCf;
    }

    public void setEnsembleLabelFlag(byte[] ensembleLabelFlag) {
        this.ensembleLabelFlag = ensembleLabelFlag;
    }

    public void setEnsembleLabelName(byte[] ensembleLabelName) {
        this.ensembleLabelName = ensembleLabelName;
    }

    public void setServiceNum(byte serviceNum) {
        this.serviceNum = serviceNum;
    }

    /**
     * Appends rather than replaces, so calling it twice with the same object gives a duplicate
     * entry; serviceNum is left unchanged.
     */
    public void setServiceInfo(DabServiceInfo temp) {
        this.serviceName.add(temp);
    }

    public List<DabServiceInfo> getServiceName() {
        return serviceName;
    }

    /**
     * Replaces the list reference itself, so later setServiceInfo calls add to the caller's list;
     * passing null makes the next setServiceInfo throw NullPointerException.
     */
    public void setServiceName(List<DabServiceInfo> serviceName) {
        this.serviceName = serviceName;
    }
}

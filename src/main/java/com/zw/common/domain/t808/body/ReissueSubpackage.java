/*
 * Body of a 0x8003 request, which T808MsgEncoder writes as a serial number, a count and packet
 * numbers.
 */
package com.zw.common.domain.t808.body;

import java.util.List;

import lombok.Data;

/**
 * 补传分包请求(0x8003)
 */
@Data
public class ReissueSubpackage {

    private int initialMsgSN;

    private int sum;

    private List<Integer> reissueIDs;
}

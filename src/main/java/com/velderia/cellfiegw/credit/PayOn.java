/*
 * Sends sale information as JSON to the gateway path segment "PayOn" through the inherited HTTP
 * poster. InData is filled from a PayData: store id, a transaction code derived from the pay type,
 * total amount, the current date and time, terminal name and OS from static info, and any non-null
 * RFU values. OutData holds the parsed reply. The two-argument sendMessage posts synchronously and
 * copies the reply into the caller's OutData, falling back to C199 on any exception; the
 * one-argument form posts asynchronously and answers through the listener.
 */
package com.velderia.cellfiegw.credit;

import com.velderia.cellfiegw.GatewayListener;
import com.velderia.cellfiegw.proxy.HostMessage;
import com.velderia.cellfiegw.proxy.PayData;
import com.velderia.cellfiegw.proxy.TransType;
import com.velderia.cellfiegw.proxy.Utils;
import com.velderia.network.HttpPostHandler;

/**
 통신객체
 서버에 판매정보를 전송하는 객체
 */

public class PayOn extends HttpPostHandler {
	/**
	 * Becomes the only path segment after host and port in makeURL.
	 */
	final String SUB_PATH = "PayOn";

	public static class InData {
		String inCatID;
		String inCSN;
		String inTermName;
		String inTermOS;
		String inTranCode;
		String inTranDate;
		String inTranTime;
		int inTotAmt;
		/**
		 * Because the base gson serializes nulls, fields left unset, such as inCSN and any RFU
		 * that PayData returns as null, are sent as JSON null.
		 */
		String rfu1, rfu2, rfu3, rfu4, rfu5;

		public InData(PayData payData) {
			this.inCatID = payData.getInStoreCatId();
			// The numeric pay type is converted to its TransType and that type's code is what the
			// server receives.
			this.inTranCode = TransType.valueOfNumber(payData.getInPayType()).getCode();
			this.inTotAmt = payData.getInTotalAmount();
			// Date and time are taken when InData is built, not when it is sent.
			this.inTranDate = Utils.getDateTime(true);
			this.inTranTime = Utils.getDateTime(false);
			this.inTermName = PayData.Info.termName;
			this.inTermOS = PayData.Info.termOS;
			if(payData.getRFU1() != null) this.rfu1 = payData.getRFU1();
			if(payData.getRFU2() != null) this.rfu2 = payData.getRFU2();
			if(payData.getRFU3() != null) this.rfu3 = payData.getRFU3();
			if(payData.getRFU4() != null) this.rfu4 = payData.getRFU4();
			if(payData.getRFU5() != null) this.rfu5 = payData.getRFU5();
		}

		public void setInCatID(String inStoreId) {
			this.inCatID = inStoreId;
		}

		public void setInCSN(String inCSN) {
			this.inCSN = inCSN;
		}

		public void setInTermName(String inTermName) {
			this.inTermName = inTermName;
		}

		public void setInTermOS(String inTermOS) {
			this.inTermOS = inTermOS;

		}

		public void setInTotAmt(int inTotAmt) {
			this.inTotAmt = inTotAmt;
		}

		public void setInTranCode(String inTranCode) {
			this.inTranCode = inTranCode;
		}

		public void setInTranDate(String inTranDate) {
			this.inTranDate = inTranDate;
		}

		public void setInTranTime(String inTranTime) {
			this.inTranTime = inTranTime;
		}

		public void setRfu1(String rfu1) {
			this.rfu1 = rfu1;
		}

		public void setRfu2(String rfu2) {
			this.rfu2 = rfu2;
		}

		public void setRfu3(String rfu3) {
			this.rfu3 = rfu3;
		}

		public void setRfu4(String rfu4) {
			this.rfu4 = rfu4;
		}

		public void setRfu5(String rfu5) {
			this.rfu5 = rfu5;
		}
	}

	/**
	 * Gson fills these fields by matching JSON keys to field names, so renaming a field changes
	 * which reply key it reads.
	 */
	public static class OutData {
		HostMessage outResultCode;
		String outKey0;
		String outKey12;
		String outSCode;
		int outVanRespCode;
		String outVanRespMsg;

		/**
		 * Lets a caller create a result that already carries a given result code.
		 */
		public OutData(HostMessage result) {
			super();
			this.outResultCode = result;
		}

		public OutData() {
		}

		public String getOutKey0() {
			return outKey0;
		}

		public String getOutKey12() {
			return outKey12;
		}

		public HostMessage getOutResultCode() {
			return outResultCode;
		}

		public String getOutSCode() {
			return outSCode;
		}

		public int getOutVanRespCode() {
			return outVanRespCode;
		}

		public String getOutVanRespMsg() {
			return outVanRespMsg;
		}


		public void setOutResultCode(HostMessage outResultCode) {
			this.outResultCode = outResultCode;
		}

	}

	/**
	 리스너를 정의할 수 없는 환경에서 사용하는 생성자
	 */
	public PayOn(boolean outLog) {
		super();
		// outLog makes postMessage print the URL, request and reply; no listener is set, so only
		// the synchronous send can deliver results here.
		this.outLog = outLog;
	}

	/**
	 리스너를 정의할 수 있는 환경에서 사용하는 생성자
	 */
	public PayOn(boolean outLog, GatewayListener listener) {
		super();
		this.outLog = outLog;
		this.listener = listener;
	}

	/**
	 * 판매정보를 서버에 동기 전송하고 응답 결과를 outData 에 채운다.
	 * 실패하면 결과코드를 C199 로 설정한다.
	 */
	public void sendMessage(final InData inData, final OutData outData) {
		String jsonResult;
		try {
			// sam set to true makes makeURL use port 8401 on every send.
			this.sam = true;
			// postMessage returns an empty string on a non-200 status or IOException; Gson parses
			// that to null, so the next line throws and the catch sets C199.
			jsonResult = this.postMessage(gson.toJson(inData), new String[]{this.SUB_PATH});
			OutData out = gson.fromJson(jsonResult, OutData.class);
			outData.outResultCode = out.getOutResultCode();
			outData.outVanRespCode = out.getOutVanRespCode();
			outData.outVanRespMsg = out.getOutVanRespMsg();
			outData.outSCode = out.getOutSCode();
			outData.outKey0 = out.getOutKey0();
			outData.outKey12 = out.getOutKey12();
		} catch (Exception e) {
			// Any failure leaves the other OutData fields as they were and reports only C199.
			outData.outResultCode = HostMessage.C199;
		}
	}

	/**
	 * Returns once the request is queued; the parsed OutData or a failure code reaches the
	 * listener later, and the constructor with a listener must have been used.
	 */
	public void sendMessage(final InData inData) throws Exception {
		try {
			this.sam = true;
			this.postMessage(gson.toJson(inData), new String[]{this.SUB_PATH}, OutData.class);
		} catch (Exception e) {
			// Only errors raised while building or queueing the request land here, rethrown with
			// the text from HostMessage.C199.getMessage().
			throw new Exception(HostMessage.C199.getMessage());
		}
	}
}

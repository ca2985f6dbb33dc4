/*
 * Binds settings under the "huifu" prefix into one Spring bean through its setters;
 * HuiFuPayService reads them through the getters to fill request fields, pick endpoints and sign
 * requests.
 */
package cn.draravik.huifupay.config.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "huifu")
public class HuiFuProperties {
	/**
	 * Sent as sys_id and huifu_id in requests, and used as the main merchant that receives the
	 * remaining split percentage.
	 */
	private String huifuId;
	private String payApi;
	private String refundApi;
	private String publicKey;
	private String privateKey;
	/**
	 * Posted as notify_url in the order request.
	 */
	private String notifyUrl;
	private String productId;
	/**
	 * Posted as async_return_url in the mini-program configuration request.
	 */
	private String configureAppletCallbackUrl;

	public String getHuifuId() {
		return huifuId;
	}

	public String getPayApi() {
		return payApi;
	}

	public String getRefundApi() {
		return refundApi;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public String getProductId() {
		return productId;
	}

	public String getConfigureAppletCallbackUrl() {
		return configureAppletCallbackUrl;
	}

	public void setHuifuId(String huifuId) {
		this.huifuId = huifuId;
	}

	public void setPayApi(String payApi) {
		this.payApi = payApi;
	}

	public void setRefundApi(String refundApi) {
		this.refundApi = refundApi;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setConfigureAppletCallbackUrl(String configureAppletCallbackUrl) {
		this.configureAppletCallbackUrl = configureAppletCallbackUrl;
	}
}

package it.brasabex.eletronicpayment.sumup.models;

/**
 * The till's SumUp account: the merchant code that names its readers and the API key that
 * authenticates every call.
 */
public class SumupConfiguration {
    private final String merchantCode;
    private final String apiKey;

    public SumupConfiguration(String merchantCode, String apiKey) {
        this.merchantCode = merchantCode;
        this.apiKey = apiKey;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public String getApiKey() {
        return apiKey;
    }
}

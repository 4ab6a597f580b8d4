/*
 * Contract for starting a hosted payment checkout for a reference and amount, and later querying
 * its status.
 */
package com.miterel.udms.integration.redde;

import java.math.BigDecimal;

public interface ReddeGatewayClient {

    ReddeInitiateResult initiateCheckout(String clientReference, BigDecimal amount, String description);

    ReddeStatusResult queryCheckoutStatus(String clientReference, String checkoutTransId);
}

package com.seltanix.rongle.util

/**
 * Payload of the email-code reply (utilnex/email); LoginActivity reads only the envelope.
 */
class SendCodeData

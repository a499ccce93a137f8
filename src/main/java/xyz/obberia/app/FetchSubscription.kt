package xyz.obberia.app

/** Fetches a subscription URL for the current device. */
fun fetchSubscription(url: String) =
    SubscriptionLoader.fetch(url, Backend.device)

package xyz.obberia.app

private suspend fun fetchSubscription(url: String, lastAt: Long) =
    try {
        SubscriptionLoader.fetch(url, Backend.device)
    } catch (e: FetchError) {
        // Other errors, or no earlier fetch (lastAt 0), are rethrown unchanged.
        if (e.code != "network" || lastAt == 0L) throw e
        // network failure after an earlier fetch: retry with its time
        SubscriptionLoader.fetch(url, Backend.device, lastAt)
    }

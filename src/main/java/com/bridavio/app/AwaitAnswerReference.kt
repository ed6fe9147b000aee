package com.bridavio.app

private class AwaitAnswerReference(val receiver: AccountMethodsViewModel) {
    /**
     * Suspends the caller until awaitAnswer returns a string for this prompt.
     */
    suspend inline operator fun invoke(prompt: AccountMethodsPrompt): String = receiver.awaitAnswer(prompt)
}

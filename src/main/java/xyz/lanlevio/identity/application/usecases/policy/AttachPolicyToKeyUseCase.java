package xyz.lanlevio.identity.application.usecases.policy;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * NIP-SB Use Case: Attach Policy to Key
 *
 * <p>This use case attaches a signing policy to an existing key in the bunker.
 * Once attached, all future signatures for that key must comply with the policy rules.
 *
 * <p><b>Workflow:</b>
 * <ol>
 *   <li>Verify key exists</li>
 *   <li>Verify policy exists and is valid</li>
 *   <li>Attach policy to key</li>
 *   <li>Return confirmation with policy details</li>
 * </ol>
 *
 * <p><b>Example:</b>
 * <pre>
 * AttachPolicyToKeyUseCase useCase = new AttachPolicyToKeyUseCase(policyPort, connectionPort);
 * useCase.execute("policy123", "user-key").thenAccept(result -> {
 *     if (result.success()) {
 *         System.out.println("Policy attached: " + result.message());
 *     } else if (result.isPolicyNotFound()) {
 *         System.out.println("Policy not found. Verify the policy ID or create the policy first.");
 *     } else if (result.isKeyNotFound()) {
 *         System.out.println("Key not found. Create the bunker key or verify the key name.");
 *     } else if (result.isPolicyInvalid()) {
 *         System.out.println("Policy expired or inactive. Activate the policy or create a new one before attaching.");
 *     } else {
 *         System.out.println("Attach failed: " + result.message());
 *     }
 * });
 * </pre>
 *
 * @see AttachPolicyResult
 * @see xyz.lanlevio.identity.domain.SigningPolicy
 */
public class AttachPolicyToKeyUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(AttachPolicyToKeyUseCase.class);

    private final PolicyPort policyPort;
    private final BunkerConnectionPort connectionPort;

    /**
     * Creates a new AttachPolicyToKeyUseCase with the specified dependencies.
     *
     * @param policyPort Port for policy storage
     * @param connectionPort Port for key management
     * @throws NullPointerException if any parameter is null
     */
    public AttachPolicyToKeyUseCase(PolicyPort policyPort, BunkerConnectionPort connectionPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
    }

    /**
     * Attaches a signing policy to a key.
     *
     * <p>This use case ensures that:
     * <ul>
     *   <li>Key exists in the bunker</li>
     *   <li>Policy exists in storage</li>
     *   <li>Policy is valid (active and not expired)</li>
     * </ul>
     *
     * @param policyId The ID of the policy to attach
     * @param keyName The name of the key to attach the policy to
     * @return CompletableFuture that completes with attachment result
     * @throws NullPointerException if policyId or keyName is null
     */
    public CompletableFuture<AttachPolicyResult> execute(String policyId, String keyName) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info(
            "attach_policy_started policy_id={} key_name={}",
            policyId,
            keyName
        );

        // Step 1: Verify key exists
        return connectionPort.getKey(keyName)
            .thenCompose(optionalIdentity -> {
                // The key is checked before the policy, so when both are missing only keyNotFound
                // is reported and the policy port is never called.
                if (optionalIdentity.isEmpty()) {
                    LOGGER.warn(
                        "attach_policy_rejected policy_id={} key_name={} reason=key_not_found",
                        policyId,
                        keyName
                    );
                    return CompletableFuture.completedFuture(
                        AttachPolicyResult.keyNotFound(policyId, keyName)
                    );
                }

                // Step 2: Verify policy exists and fetch
                return policyPort.getPolicy(policyId)
                    .thenCompose(optionalPolicy -> {
                        if (optionalPolicy.isEmpty()) {
                            LOGGER.warn(
                                "attach_policy_rejected policy_id={} key_name={} reason=policy_not_found",
                                policyId,
                                keyName
                            );
                            return CompletableFuture.completedFuture(
                                AttachPolicyResult.policyNotFound(policyId, keyName)
                            );
                        }

                        // The fetched policy is kept so its name can go into the success result
                        // once the attach completes.
                        SigningPolicy policy = optionalPolicy.get();

                        // Step 3: Verify policy is valid
                        if (!policy.isValid()) {
                            LOGGER.warn(
                                "attach_policy_rejected policy_id={} key_name={} reason=policy_invalid",
                                policyId,
                                keyName
                            );
                            // Validity is checked on the policy as read just now. An invalid
                            // policy is rejected without calling attachPolicyToKey.
                            return CompletableFuture.completedFuture(
                                AttachPolicyResult.policyInvalid(policyId, keyName)
                            );
                        }

                        // Step 4: Attach policy to key
                        return policyPort.attachPolicyToKey(policyId, keyName)
                            .thenApply(v -> AttachPolicyResult.success(policyId, keyName, policy.getName()))
                            .exceptionally(error -> AttachPolicyResult.failure(
                                policyId,
                                keyName,
                                formatErrorMessage("Failed to attach policy to key", error)
                            ));
                    });
            })
            .exceptionally(error -> {
                // This recovers failures from getKey and getPolicy and anything escaping the inner
                // steps. The returned future therefore completes normally with a result whose
                // success flag and message describe the outcome.
                return AttachPolicyResult.failure(
                    policyId,
                    keyName,
                    formatErrorMessage("Failed to attach policy to key", error)
                );
            })
            .whenComplete((result, error) -> {
                if (error != null) {
                    LOGGER.error(
                        "attach_policy_failed policy_id={} key_name={} error={}",
                        policyId,
                        keyName,
                        error.getMessage(),
                        error
                    );
                } else if (result.success()) {
                    LOGGER.info(
                        "attach_policy_complete policy_id={} key_name={}",
                        policyId,
                        keyName
                    );
                } else {
                    // Rejections such as a missing key, a missing or invalid policy, and recovered
                    // port failures all land here as warnings with their message.
                    LOGGER.warn(
                        "attach_policy_incomplete policy_id={} key_name={} message={}",
                        policyId,
                        keyName,
                        result.message()
                    );
                }
            });
    }

    /**
     * Errors arriving in exceptionally are usually wrapped, so the direct cause's message is
     * preferred. For example, a cause with message "timeout" gives "Failed to attach policy to
     * key. timeout. Suggestion: Check bunker connectivity and retry the attachment." A null or
     * blank message becomes "Unknown error occurred".
     */
    private String formatErrorMessage(String whatHappened, Throwable error) {
        String cause = error.getCause() != null ? error.getCause().getMessage() : error.getMessage();
        String why = cause == null || cause.isBlank() ? "Unknown error occurred" : cause;
        return whatHappened + ". " + why + ". Suggestion: Check bunker connectivity and retry the attachment.";
    }

    /**
     * Result of a policy attachment operation.
     *
     * @param success Whether the attachment succeeded
     * @param policyId The policy ID
     * @param keyName The key name
     * @param policyName The policy name (if successful)
     * @param message Success or error message
     */
    public record AttachPolicyResult(
        boolean success,
        String policyId,
        String keyName,
        String policyName,
        String message
    ) {
        /**
         * Creates a successful attachment result.
         *
         * @param policyId The policy ID
         * @param keyName The key name
         * @param policyName The policy name
         * @return Success result
         */
        public static AttachPolicyResult success(String policyId, String keyName, String policyName) {
            // Only the success result carries a policyName; every failure factory leaves it null.
            return new AttachPolicyResult(
                true,
                policyId,
                keyName,
                policyName,
                "Policy '" + policyId + "' attached to key '" + keyName
                    + "'. Suggestion: Issue or refresh access tokens if they should enforce this policy."
            );
        }

        /**
         * Creates a failure result for policy not found.
         *
         * @param policyId The policy ID that was not found
         * @param keyName The key name
         * @return Failure result
         */
        public static AttachPolicyResult policyNotFound(String policyId, String keyName) {
            // isPolicyNotFound searches for the phrase "Policy not found", so changing this text
            // breaks that classification.
            return new AttachPolicyResult(
                false,
                policyId,
                keyName,
                null,
                "Failed to attach policy to key. Policy not found: " + policyId
                    + ". Suggestion: Verify the policy ID or create the policy first."
            );
        }

        /**
         * Creates a failure result for key not found.
         *
         * @param policyId The policy ID
         * @param keyName The key name that was not found
         * @return Failure result
         */
        public static AttachPolicyResult keyNotFound(String policyId, String keyName) {
            // isKeyNotFound searches for the phrase "Identity not found", so changing this text
            // breaks that classification.
            return new AttachPolicyResult(
                false,
                policyId,
                keyName,
                null,
                "Failed to attach policy to key. Identity not found: " + keyName
                    + ". Suggestion: Create the bunker key or confirm the key name."
            );
        }

        /**
         * Creates a failure result for invalid policy.
         *
         * @param policyId The policy ID
         * @param keyName The key name
         * @return Failure result
         */
        public static AttachPolicyResult policyInvalid(String policyId, String keyName) {
            // isPolicyInvalid searches for the phrase "inactive or expired", so changing this text
            // breaks that classification.
            return new AttachPolicyResult(
                false,
                policyId,
                keyName,
                null,
                "Failed to attach policy to key. Policy is inactive or expired. "
                    + "Suggestion: Activate the policy or create a new one before attaching."
            );
        }

        /**
         * Creates a failure result with an error message.
         *
         * @param policyId The policy ID
         * @param keyName The key name
         * @param message The error message
         * @return Failure result
         */
        public static AttachPolicyResult failure(String policyId, String keyName, String message) {
            // The message is free text. A failure whose message happens to contain one of the
            // phrases above is classified as that case.
            return new AttachPolicyResult(false, policyId, keyName, null, message);
        }

        /**
         * Checks if the failure was due to policy not found.
         *
         * @return true if the error is about policy not found
         */
        public boolean isPolicyNotFound() {
            // Classification uses a case-sensitive substring of the message, not a separate field.
            return !success && message != null && message.contains("Policy not found");
        }

        /**
         * Checks if the failure was due to key not found.
         *
         * @return true if the error is about key not found
         */
        public boolean isKeyNotFound() {
            return !success && message != null && message.contains("Identity not found");
        }

        /**
         * Checks if the failure was due to invalid policy.
         *
         * @return true if the error is about invalid policy
         */
        public boolean isPolicyInvalid() {
            return !success && message != null && message.contains("inactive or expired");
        }
    }
}

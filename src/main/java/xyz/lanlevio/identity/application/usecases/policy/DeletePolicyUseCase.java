package xyz.lanlevio.identity.application.usecases.policy;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.PolicyPort;

/**
 * Use case for deleting a signing policy.
 *
 * <p>This use case removes a policy from storage.
 */
public class DeletePolicyUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeletePolicyUseCase.class);

    private final PolicyPort policyPort;

    /**
     * Creates a new DeletePolicyUseCase with the specified port.
     *
     * @param policyPort Port for policy storage
     */
    public DeletePolicyUseCase(PolicyPort policyPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Deletes a signing policy by ID.
     *
     * @param policyId The ID of the policy to delete
     * @return CompletableFuture that completes with deletion result
     * @throws NullPointerException if policyId is null
     */
    public CompletableFuture<DeletePolicyResult> execute(String policyId) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");

        LOGGER.info("delete_policy_started policy_id={}", policyId);

        // First check if policy exists
        return policyPort.getPolicy(policyId)
            .thenCompose(optionalPolicy -> {
                // Reading first supplies the name for the success result. It also lets a missing
                // policy be reported as notFound without calling deletePolicy.
                if (optionalPolicy.isEmpty()) {
                    LOGGER.warn("delete_policy_rejected policy_id={} reason=not_found", policyId);
                    return CompletableFuture.completedFuture(
                        DeletePolicyResult.notFound(policyId)
                    );
                }

                String policyName = optionalPolicy.get().getName();

                // Delete the policy
                return policyPort.deletePolicy(policyId)
                    .thenApply(deleted -> {
                        // A false result after the policy was found is reported as a plain
                        // failure, not as notFound. Its message lacks "not found", so isNotFound
                        // stays false for it.
                        if (deleted) {
                            return DeletePolicyResult.success(policyId, policyName);
                        } else {
                            return DeletePolicyResult.failure(
                                policyId,
                                "Policy deletion returned false. Policy may have already been deleted."
                            );
                        }
                    });
            })
            .whenComplete((result, error) -> {
                // whenComplete comes before exceptionally, so errors are logged with their stack
                // trace before being turned into a result. If the order were reversed, this error
                // branch would never run.
                if (error != null) {
                    LOGGER.error(
                        "delete_policy_failed policy_id={} error={}",
                        policyId,
                        error.getMessage(),
                        error
                    );
                } else if (result.success()) {
                    LOGGER.info(
                        "delete_policy_complete policy_id={} policy_name={}",
                        policyId,
                        result.policyName()
                    );
                } else {
                    LOGGER.warn(
                        "delete_policy_incomplete policy_id={} reason={}",
                        policyId,
                        result.errorMessage()
                    );
                }
            })
            .exceptionally(error -> {
                // Port failures become a failure result carrying the delivered error's message, so
                // the returned future always completes normally.
                return DeletePolicyResult.failure(
                    policyId,
                    error.getMessage()
                );
            });
    }

    /**
     * Result of a policy deletion operation.
     *
     * @param success Whether the operation succeeded
     * @param policyId The ID of the deleted policy
     * @param policyName The name of the deleted policy
     * @param errorMessage Error message if failed (null if success)
     */
    public record DeletePolicyResult(
        boolean success,
        String policyId,
        String policyName,
        String errorMessage
    ) {
        /**
         * Creates a successful deletion result.
         *
         * @param policyId The ID of the deleted policy
         * @param policyName The name of the deleted policy
         * @return Success result
         */
        public static DeletePolicyResult success(String policyId, String policyName) {
            return new DeletePolicyResult(true, policyId, policyName, null);
        }

        /**
         * Creates a not found result.
         *
         * @param policyId The ID that was not found
         * @return Not found result
         */
        public static DeletePolicyResult notFound(String policyId) {
            return new DeletePolicyResult(
                false,
                policyId,
                null,
                "Policy not found: " + policyId
            );
        }

        /**
         * Creates a failure result.
         *
         * @param policyId The policy ID
         * @param errorMessage Error message
         * @return Failure result
         */
        public static DeletePolicyResult failure(String policyId, String errorMessage) {
            return new DeletePolicyResult(false, policyId, null, errorMessage);
        }

        /**
         * Checks if the failure was due to the policy not being found.
         *
         * @return true if the error is about policy not found
         */
        public boolean isNotFound() {
            // This is a case-sensitive substring match. The notFound message contains "not found",
            // but so would any failure message that includes that phrase.
            return !success && errorMessage != null && errorMessage.contains("not found");
        }
    }
}

package xyz.lanlevio.gateway.core.atomic.service;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.core.atomic.delivery.DmPublisher;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendState;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendStateTransition;
import xyz.lanlevio.gateway.core.atomic.statemachine.TransitionActor;

/**
 * Reclaims sends by sending a NIP-17 DM to the sender's own key.
 *
 * <p>When a send transitions to {@code RECLAIM_READY}, this service listens for the
 * {@link SendStateMachine.SendStateChangedEvent}, loads the send record, and sends the
 * stored token to the sender's own Nostr pubkey as a DM. On success the send
 * is marked {@code RECLAIMED} and the token value is cleared.</p>
 *
 * <p>The reclaim flow re-uses the existing {@link DmPublisher} for DM delivery.</p>
 */
@Service
public class SendReclaimService {

  private static final Logger log = LoggerFactory.getLogger(SendReclaimService.class);

  private final VoucherSendJdbcRepository sendRepository;
  private final SendStateMachine stateMachine;
  private final DmPublisher dmPublisher;

  public SendReclaimService(
      @Qualifier("jdbcVoucherSendRepository") VoucherSendJdbcRepository sendRepository,
      SendStateMachine stateMachine,
      DmPublisher dmPublisher
  ) {
    this.sendRepository = sendRepository;
    this.stateMachine = stateMachine;
    this.dmPublisher = dmPublisher;
  }

  /**
   * Async listener for state change events. When a send enters {@code RECLAIM_READY},
   * attempts to reclaim the voucher automatically.
   */
  @Async
  @EventListener
  public void onStateChange(SendStateMachine.SendStateChangedEvent event) {
    if (event.toState() != SendState.RECLAIM_READY) {
      return;
    }
    // The listener runs asynchronously and returns void, so a thrown exception would never reach
    // the event publisher. It is logged here instead, and the send stays in whatever state the
    // failing step left it.
    try {
      reclaim(event.sendId());
    } catch (Exception e) {
      log.warn("send_reclaim_event_handler_failed send_id={} error={}",
          event.sendId(), e.getMessage());
    }
  }

  /**
   * Attempt to reclaim a voucher for the given send.
   *
   * <ol>
   *   <li>Load send record</li>
   *   <li>Build a DM containing the stored send token</li>
   *   <li>Publish via {@link DmPublisher}</li>
   *   <li>On success: transition {@code RECLAIM_READY → RECLAIMED} and clear {@code send_token}</li>
   *   <li>On failure: leave in {@code RECLAIM_READY} for the scheduled job to retry</li>
   * </ol>
   */
  public void reclaim(String sendId) {
    Optional<VoucherSendJdbcRepository.VoucherSend> optSend = sendRepository.findById(sendId);
    if (optSend.isEmpty()) {
      log.warn("send_reclaim_not_found send_id={}", sendId);
      return;
    }

    VoucherSendJdbcRepository.VoucherSend send = optSend.get();

    // Only reclaim if still in RECLAIM_READY (guard against double-reclaim)
    if (!SendState.RECLAIM_READY.name().equals(send.currentState())) {
      log.debug("send_reclaim_skip_wrong_state send_id={} state={}", sendId, send.currentState());
      return;
    }

    // Skip if no token to reclaim
    if (send.sendToken() == null || send.sendToken().isBlank()) {
      log.info("send_reclaim_skip_no_token send_id={} — transitioning to RECLAIMED", sendId);
      // A blank token leaves nothing to deliver, so the send moves straight to RECLAIMED without a
      // DM. This is the only path that advances state without publishing.
      stateMachine.transition(
          sendId,
          SendState.RECLAIM_READY,
          SendState.RECLAIMED,
          SendStateTransition.RECLAIM_FROM_READY,
          TransitionActor.SYSTEM,
          "No send_token to reclaim (already cleared)"
      );
      return;
    }

    // Skip if no sender pubkey (cannot DM)
    if (send.senderPubkey() == null || send.senderPubkey().isBlank()) {
      // There is no transition here. The send stays in RECLAIM_READY, so every later attempt stops
      // at this check until a sender pubkey is present.
      log.warn("send_reclaim_skip_no_sender send_id={}", sendId);
      return;
    }

    log.info("send_reclaim_start send_id={} sender={}", sendId, truncatePubkey(send.senderPubkey()));

    // Build a self-DM: recipient = sender, carrying the stored token
    DmPublisher.PublishRequest request = new DmPublisher.PublishRequest(
        sendId,
        send.senderPubkey(),
        send.senderPubkey(),  // self-DM for reclaim
        send.sendToken(),
        "Reclaimed send — recipient did not receive"
    );

    DmPublisher.PublishResult result = dmPublisher.publish(request);

    if (result.isPublished()) {
      log.info("send_reclaim_published send_id={} event_id={}", sendId, result.dmEventId());
      // Transition to RECLAIMED
      stateMachine.transition(
          sendId,
          SendState.RECLAIM_READY,
          SendState.RECLAIMED,
          SendStateTransition.RECLAIM_FROM_READY,
          TransitionActor.SYSTEM,
          "Auto-reclaimed via NIP-17 self-DM: " + result.dmEventId()
      );
      // Clear the stored token
      sendRepository.clearSendToken(sendId);
    } else {
      log.warn("send_reclaim_failed send_id={} code={} message={} — leaving in RECLAIM_READY for scheduled retry",
          sendId, result.errorCode(), result.errorMessage());
      // Stay in RECLAIM_READY so the scheduled reclaim job can retry
    }
  }

  private static String truncatePubkey(String pubkey) {
    // This shortening is for logs only: "0123456789ab" gives "01234567...". Null or anything under
    // 8 characters is returned unchanged, and exactly 8 characters still gains the suffix.
    if (pubkey == null || pubkey.length() < 8) return pubkey;
    return pubkey.substring(0, 8) + "...";
  }
}

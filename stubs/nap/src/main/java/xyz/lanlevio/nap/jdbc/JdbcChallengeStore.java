// Stand-in for the NAP library (xyz.lanlevio.nap.jdbc): see the README's stubs section.
package xyz.lanlevio.nap.jdbc;

import java.time.Instant;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import xyz.lanlevio.nap.core.ChallengeStore;

/** Login challenges in table nap_challenge. */
public class JdbcChallengeStore implements ChallengeStore {

    private final JdbcTemplate jdbc;

    public JdbcChallengeStore(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public void save(String challengeId, String challenge, long expiresAtEpochSec) {
        jdbc.update("INSERT INTO nap_challenge (challenge_id, challenge, created_at, expires_at) VALUES (?, ?, ?, ?)",
                challengeId, challenge, Instant.now().getEpochSecond(), expiresAtEpochSec);
    }

    @Override
    public Optional<String> consume(String challengeId, long nowEpochSec) {
        Optional<String> challenge = jdbc.queryForList(
                "SELECT challenge FROM nap_challenge WHERE challenge_id = ? AND consumed_at IS NULL AND expires_at > ?",
                String.class, challengeId, nowEpochSec).stream().findFirst();
        // The conditional update lets only one of two concurrent callers use the challenge.
        return challenge.filter(c -> jdbc.update(
                "UPDATE nap_challenge SET consumed_at = ? WHERE challenge_id = ? AND consumed_at IS NULL",
                nowEpochSec, challengeId) == 1);
    }
}

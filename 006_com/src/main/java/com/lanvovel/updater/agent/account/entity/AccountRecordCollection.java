/*
 * Merges account sightings from connection entries and sessions into one record per connection
 * key, keeping the newest time, then turns them into per-address summaries. Both put overloads
 * apply the same newest-wins rule. toList sorts the records so that equal addresses sit together
 * with the newest first, then cuts each address run into one IPRecord capped at maxAccountsPerIp
 * names. Trace logging dumps the sorted list in chunks. The map is a plain HashMap with no
 * locking.
 */
package com.lanvovel.updater.agent.account.entity;

import com.lanvovel.updater.agent.account.CimDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class AccountRecordCollection {
    /**
     * Character count at which logRecords flushes its buffer to the log, which keeps each trace
     * message near this size.
     */
    private static final int MAX_LOG_BUF_SIZE = 4_000_000;

    private final int maxAccountsPerIp;
    private final Map<WConnection, AccountRecord> records = new HashMap<>();
    private final Log log;

    public AccountRecordCollection(int maxAccountsPerIp, Log log) {
        this.maxAccountsPerIp = maxAccountsPerIp;
        this.log = log;
    }

    public <IDP extends IdentityProvider> void put(Map.Entry<WConnection, ? extends WConnectionProperties<IDP>> conEntry) {
        WConnectionProperties<IDP> p = conEntry.getValue();
        // The existing record wins only if it is strictly newer, so on equal times the incoming
        // one replaces it: stored 1000 with incoming 1000 gives the new record, and incoming 900
        // keeps the stored one.
        records.compute(conEntry.getKey(), (k, v) -> {
            if (v != null && v.getTimeMillis() > p.getTimeMillis()) {
                return v;
            } else {
                return new AccountRecord(p.getIdp(), k.getAccountName(), k.getAddress(), p.getTimeMillis());
            }
        });
    }

    public void put(AccountSession accSession) {
        // The session time comes from its start, or from its end when no start is set, and is
        // parsed by CimDateTime.
        long time = CimDateTime.parse(accSession.getStart() != null ? accSession.getStart() : accSession.getEnd());
        records.compute(new WConnection(accSession.getAccountName(), accSession.getAddress()), (k, v) -> {
            if (v != null && v.getTimeMillis() > time)
                return v;
            else
                return new AccountRecord(accSession.getIdp(), accSession.getAccountName(), accSession.getAddress(), time);
        });
    }

    public List<IPRecord> toList() {
        if (records.isEmpty()) {
            return Collections.emptyList();
        }
        List<AccountRecord> list = new ArrayList<>(records.values());
        // Order is address ascending, then time descending compared as unsigned, then account
        // name. Each address therefore forms one contiguous run with its newest accounts first,
        // which the grouping loop and toIPRecord rely on.
        list.sort((r1, r2)-> {
            int cmp = r1.getAddress().compareTo(r2.getAddress());
            if (cmp != 0) {
                return cmp;
            }
            // compare time descending
            cmp = -Long.compareUnsigned(r1.getTimeMillis(), r2.getTimeMillis());
            if (cmp != 0) {
                return cmp;
            }
            return r1.getAccountName().compareTo(r2.getAccountName());
        });
        if (log.isTraceEnabled()) {
            logRecords(list);
        }
        // Walks the sorted list and closes a run whenever the address changes. For addresses A, A,
        // B it emits a record for indexes 0 to 2 inside the loop and one for 2 to 3 after it.
        int start = 0;
        String addr = list.get(start).getAddress();
        final int size = list.size();
        ArrayList<IPRecord> ipRecords = new ArrayList<>();
        for (int i = 1; i < size; i++) {
            AccountRecord r = list.get(i);
            if (!addr.equals(r.getAddress())) {
                ipRecords.add(toIPRecord(list, start, i));
                start = i;
                addr = r.getAddress();
            }
        }
        ipRecords.add(toIPRecord(list, start, size));
        return ipRecords;
    }

    /**
     * The total counts every record of the address, but only the first maxAccountsPerIp records,
     * the newest after sorting, contribute names. Seven records with a limit of 5 yield total 7
     * and five names.
     */
    private IPRecord toIPRecord(List<AccountRecord> list, int start, int end) {
        final int total = end - start;
        IPRecord rec = new IPRecord(list.get(start).getAddress(), total);
        if (total > maxAccountsPerIp) {
            end = start + maxAccountsPerIp;
        }
        for (int i = start; i < end; i++) {
            AccountRecord r = list.get(i);
            rec.addIdpName(r.getIdp().getName());
            rec.addAccountName(r.getAccountName());
        }
        return rec;
    }

    private void logRecords(List<AccountRecord> records) {
        // The 1000 extra characters leave room for the line that crosses the flush threshold
        // before the buffer is flushed.
        StringBuilder buf = new StringBuilder(MAX_LOG_BUF_SIZE + 1_000);
        buf.append(System.currentTimeMillis()).append(": address,idp,account,time_ms\n");
        for (AccountRecord r: records) {
            buf.append(r.getAddress()).append(',')
                    .append(r.getIdp().getName()).append(',')
                    .append(r.getAccountName()).append(',')
                    .append(r.getTimeMillis()).append('\n');
            if (buf.length() >= MAX_LOG_BUF_SIZE) {
                log.trace(buf);
                buf.setLength(0);
            }
        }
        if (buf.length() > 0) {
            log.trace(buf);
        }
    }

}

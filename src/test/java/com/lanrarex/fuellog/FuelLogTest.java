/*
 * Tests FuelLog's pure calculations on the JVM, with no Android runner: cycles from full fill to
 * full fill, efficiency, the rating against a pooled baseline, totals, and the input rules.
 * entry() builds each id from its day of January 2026.
 */
package com.lanrarex.fuellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class FuelLogTest {
    private static FuelLog.Entry entry(int day, long odometer, long cents, long milliliters, boolean full) {
        return new FuelLog.Entry("id" + day, LocalDate.of(2026, 1, day), odometer, cents, milliliters, full);
    }

    @Test
    public void cyclesRunFullToFullAcrossPartialFills() {
        // The first cycle runs from day 2 to day 4 over 500 km, adding the fills after its start:
        // 20 + 20 L and 150 + 150. Day 5 has the same reading, so its 10 L and 75 join day 6's 30
        // L and 225. That again gives 40 L and 300.
        List<FuelLog.Cycle> cycles = FuelLog.cycles(List.of(
                entry(1, 900, 10000, 10000, false),   // before the first full fill: not counted
                entry(2, 1000, 30000, 40000, true),
                entry(3, 1300, 15000, 20000, false),
                entry(4, 1500, 15000, 20000, true),
                entry(5, 1500, 7500, 10000, true),    // same reading: rolls into the next cycle
                entry(6, 2000, 22500, 30000, true)));
        assertEquals(List.of(
                new FuelLog.Cycle(LocalDate.of(2026, 1, 2), LocalDate.of(2026, 1, 4), 500, 40000, 30000),
                new FuelLog.Cycle(LocalDate.of(2026, 1, 4), LocalDate.of(2026, 1, 6), 500, 40000, 30000)), cycles);
        // 40 L over 500 km is 8.0 per 100 km.
        assertEquals(8.0, cycles.get(0).consumption(), 1e-9);
        FuelLog.Efficiency efficiency = FuelLog.efficiency(cycles);
        assertEquals("8.00", efficiency.consumption());
        // 60000 cents over 1000 km is 0.60 per km.
        assertEquals("0.60", efficiency.costPerKm());
        // Without cycles, the value shows a dash.
        assertEquals("—", FuelLog.efficiency(List.of()).costPerKm());
    }

    @Test
    public void ratingComparesTheLatestCycleWithThePooledBaseline() {
        // The arguments are dates, distance, millilitres and cents; the rating reads only distance
        // and litres.
        FuelLog.Cycle first = new FuelLog.Cycle(null, null, 500, 40000, 0);
        FuelLog.Cycle second = new FuelLog.Cycle(null, null, 500, 30000, 0);
        // Two cycles are not enough for a rating.
        assertNull(FuelLog.rating(List.of(first, second)));
        FuelLog.Rating high = FuelLog.rating(List.of(first, second, new FuelLog.Cycle(null, null, 1000, 77000, 0)));
        // The first two cycles pool to 70 L over 1000 km, or 7.0; the latest at 7.7 is 10% higher.
        assertEquals(7.0, high.baseline(), 1e-9);
        assertEquals(0.1, high.difference(), 1e-9);
        assertEquals("油耗偏高", high.label());
        // 6.0 is about 14% below 7.0, while 7.2 is about 3% above.
        assertEquals("较省油", FuelLog.rating(List.of(first, second, new FuelLog.Cycle(null, null, 1000, 60000, 0))).label());
        assertEquals("接近常态", FuelLog.rating(List.of(first, second, new FuelLog.Cycle(null, null, 1000, 72000, 0))).label());
    }

    @Test
    public void totalsLeaveBaselinesOutOfTheCount() {
        FuelLog.Totals totals = FuelLog.totals(List.of(entry(1, 900, 0, 0, true), entry(2, 1000, 30000, 40000, true)));
        // The zero-amount day-1 entry is a baseline and is not counted; 30000 cents over 40000 ml
        // averages 7.50.
        assertEquals(new FuelLog.Totals(1, 30000, 40000), totals);
        assertEquals("7.50", totals.averagePrice());
    }

    @Test
    public void entryAndInputRulesRefuseBadValues() {
        // An amount with no litres is refused, and so is a partial fill with both at zero.
        assertThrows(IllegalArgumentException.class, () -> entry(1, 1000, 500, 0, true));
        assertThrows(IllegalArgumentException.class, () -> entry(1, 1000, 0, 0, false));
        assertThrows(IllegalArgumentException.class, () -> entry(1, 1000, FuelLog.MAX_CENTS + 1, 1000, true));
        assertThrows(IllegalArgumentException.class, () -> FuelLog.checkOdometer(List.of(
                entry(1, 1000, 100, 100, true), entry(2, 999, 100, 100, true))));
        // More decimals than the scale allows, or a zero value, is refused.
        assertThrows(IllegalArgumentException.class, () -> FuelLog.positiveDecimal("12.345", 2));
        assertThrows(IllegalArgumentException.class, () -> FuelLog.positiveDecimal("0.00", 2));
        // ".5" at scale 2 becomes 50.
        assertEquals(50, FuelLog.scaled(FuelLog.positiveDecimal(".5", 2), 2));
    }
}

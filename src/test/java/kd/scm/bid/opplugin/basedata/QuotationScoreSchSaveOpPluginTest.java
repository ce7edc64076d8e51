/*
 * Tests the quotation score scheme save: the range check applied to range-average schemes, and the
 * overlap and order checks on scoring rows. Each case saves a fresh scheme through the helper and
 * compares the returned messages in order.
 */
package kd.scm.bid.opplugin.basedata;

import static kd.scm.bid.Seed.obj;
import static kd.scm.bid.Seed.row;
import static kd.scm.bid.Seed.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.Seed;

class QuotationScoreSchSaveOpPluginTest {

    private static final String FORMAT = "范围区间格式不正确！";

    @BeforeEach
    void setUp() {
        Seed.reset();
    }

    /**
     * startEnds alternate the start and end of each scoring row, row 1 first.
     */
    private static List<String> save(String basePrice, String range, int... startEnds) {
        DynamicObject scheme = obj("bid_quotationscoresch", "evaluationbaseprice", basePrice, "range", range);
        for (int i = 0; i < startEnds.length; i += 2) {
            row(scheme, "scoringruleentry", "pricediffratiostart", new BigDecimal(startEnds[i]),
                    "pricediffratioend", new BigDecimal(startEnds[i + 1]));
        }
        return run(new QuotationScoreSchSaveOpPlugin(), "bid_quotationscoresch", "save", scheme);
    }

    @Test
    void saveChecksTheRangeOfARangeAverageScheme() {
        // A semicolon fails the format, spaces around bounds are accepted, and a LOWEST scheme
        // skips the range check altogether.
        assertEquals(Collections.singletonList(FORMAT), save("RANGEAVG", "[1;n]"));
        assertEquals(Collections.emptyList(), save("RANGEAVG", "[ 1 , n-2 ]"));
        assertEquals(Collections.emptyList(), save("LOWEST", "[1;n]"));
    }

    @Test
    void rangeRules() {
        Map<String, List<String>> cases = new LinkedHashMap<>();
        // Three bounds, missing brackets or an empty bound give only the generic format message.
        cases.put("[1,2,3]", Collections.singletonList(FORMAT));
        cases.put("1,2", Collections.singletonList(FORMAT));
        cases.put("[1,]", Collections.singletonList(FORMAT));
        cases.put("[,5]", Collections.singletonList(FORMAT));
        cases.put("[nn,n]", Collections.singletonList("范围区间格式不正确，开始区间不允许录入多个'n'！"));
        // A bound using n must be n alone or n minus an integer, so n+1 and n-x fail.
        cases.put("[n+1,n]", Collections.singletonList("范围区间格式不正确,开始区间不是'n-整数'！"));
        cases.put("[n-x,n]", Collections.singletonList("范围区间格式不正确,开始区间不是'n-整数'！"));
        cases.put("[a,n]", Collections.singletonList("范围区间格式不正确,开始区间非整数！"));
        // Zero is rejected, so a plain start must be a positive integer.
        cases.put("[0,n]", Collections.singletonList("范围区间格式不正确,开始区间非正整数！"));
        cases.put("[1,nn]", Collections.singletonList("范围区间格式不正确，结束区间不允许录入多个'n'！"));
        cases.put("[1,2n]", Collections.singletonList("范围区间格式不正确,结束区间不是'n-整数'！"));
        cases.put("[1,n-y]", Collections.singletonList("范围区间格式不正确,结束区间不是'n-整数'！"));
        cases.put("[1,b]", Collections.singletonList("范围区间格式不正确,结束区间非整数！"));
        cases.put("[1,-3]", Collections.singletonList("范围区间格式不正确,结束区间非正整数！"));
        cases.put("[a,-3]", Arrays.asList("范围区间格式不正确,开始区间非整数！", "范围区间格式不正确,结束区间非正整数！"));
        // n against n-2 and 3 against 1 both give the start-after-end message.
        cases.put("[n,n-2]", Collections.singletonList("范围区间格式不正确,开始区间不允许大于结束区间！"));
        cases.put("[3,1]", Collections.singletonList("范围区间格式不正确,开始区间不允许大于结束区间！"));
        cases.put("[n-2,n]", Collections.emptyList());
        // A plain start against an n-form end is expected to pass, even 5 against n-9.
        cases.put("[5,n-9]", Collections.emptyList());
        cases.forEach((range, messages) -> assertEquals(messages, save("RANGEAVG", range), range));
    }

    @Test
    void saveChecksEachPriceDifferenceRowAndThrowsOnAnOverlap() {
        // Rows [0,10) and [5,20) overlap; rows are numbered from 1, and the null range of a LOWEST
        // scheme adds nothing.
        assertEquals(Collections.singletonList("评分规则分录第1行和第2行价差比区间存在重叠"), save("LOWEST", null, 0, 10, 5, 20));
    }

    @Test
    void priceDifferenceRules() {
        // The end is exclusive, as the (<) in the messages shows, so rows touching at 10 pass.
        assertEquals(Collections.emptyList(), save("LOWEST", null, 0, 10, 10, 20));
        // Row 2 starts after it ends and is the only message expected, though row 3's [0,5) lies
        // inside row 1.
        assertEquals(Collections.singletonList("评分规则分录第2行价差比从（=>） 比价差比至（<）  大！"), save("LOWEST", null, 0, 10, 30, 20, 0, 5));
        assertEquals(Collections.singletonList("评分规则分录第1行价差比从（=>） 和价差比至（<） 相等！"), save("LOWEST", null, 7, 7));
        // When row 2 wholly contains row 1, the message names row 2 first; in the partial overlap
        // after it, row 1 comes first.
        assertEquals(Collections.singletonList("评分规则分录第2行和第1行价差比区间存在重叠"), save("LOWEST", null, 5, 10, 0, 20));
        assertEquals(Collections.singletonList("评分规则分录第1行和第2行价差比区间存在重叠"), save("LOWEST", null, 10, 20, 0, 15));
    }
}

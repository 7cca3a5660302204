/*
 * Stand-in for MySQL: MariaDB runs the service's SQL, but refuses MySQL's `column -> 'path'`.
 * This Druid filter (jdbc.filters) rewrites it into JSON_EXTRACT(column, 'path') on the way to MariaDB.
 */
package io.v.nutz.stubs;

import com.alibaba.druid.filter.FilterAdapter;
import com.alibaba.druid.filter.FilterChain;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.alibaba.druid.proxy.jdbc.PreparedStatementProxy;
import com.alibaba.druid.proxy.jdbc.ResultSetProxy;
import com.alibaba.druid.proxy.jdbc.StatementProxy;

import java.sql.SQLException;
import java.util.regex.Pattern;

public class MysqlJsonPathFilter extends FilterAdapter {

    /**
     * Only an arrow followed by a single-quoted path is rewritten. MySQL's ->> form and
     * double-quoted paths reach MariaDB unchanged.
     */
    private static final Pattern JSON_PATH = Pattern.compile("([\\w.`]+)\\s*->\\s*('[^']*')");

    static String rewrite(String sql) {
        return JSON_PATH.matcher(sql).replaceAll("JSON_EXTRACT($1, $2)");
    }

    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql) throws SQLException {
        return super.connection_prepareStatement(chain, connection, rewrite(sql));
    }

    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql,
                                                              int resultSetType, int resultSetConcurrency) throws SQLException {
        return super.connection_prepareStatement(chain, connection, rewrite(sql), resultSetType, resultSetConcurrency);
    }

    public ResultSetProxy statement_executeQuery(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        return super.statement_executeQuery(chain, statement, rewrite(sql));
    }
}

// Stand-in for the list-view framework's table renderer: a view's columns over its query's rows, as an HTML table.
package com.adventnet.client.components.web;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class ViewRenderer {

    /** The columns of the view: the ACColumnConfiguration rows of its ACColumnConfigurationList entry, by COLUMNINDEX. */
    public static DataObject getColumnConfiguration(String viewName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ACColumnConfiguration"));
        query.addJoin(new Join("ACColumnConfiguration", "ACColumnConfigurationList", new String[] {"CONFIGNAME"}, new String[] {"NAME_NO"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ACColumnConfiguration", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), viewName, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn("ACColumnConfiguration", "COLUMNINDEX", true));
        DataObject columns = DataAccess.get(query);
        if (columns.size("ACColumnConfiguration") == 0) {
            throw new IllegalArgumentException("No view is named " + viewName);
        }
        return columns;
    }

    /**
     * The view over the rows of the query. Each column gets its own transformer (TRANSFORMER, else the
     * default one), which decides whether the column is shown, renders its header, sets up and renders
     * each cell; the cells are built from the rendered attributes.
     */
    public static String render(String viewName, SelectQuery query, HttpServletRequest request) throws Exception {
        CVTableModelImpl model = new CVTableModelImpl(query);
        ViewContext view = new ViewContext(viewName, new TableViewModel(model), request);
        DataObject columns = getColumnConfiguration(viewName);
        List<DefaultTransformer> transformers = new ArrayList<>();
        List<TransformerContext> contexts = new ArrayList<>();
        StringBuilder html = new StringBuilder("<table class='listview' id='").append(encode(viewName)).append("'><tr>");
        Iterator rows = columns.getRows("ACColumnConfiguration");
        for (int index = 0; rows.hasNext(); index++) {
            Row column = (Row) rows.next();
            DataObject columnDO = columns.getDataObject("ACColumnConfiguration",
                    new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), column.get("COLUMNALIAS"), QueryConstants.EQUAL));
            String transformerClass = column.getString("TRANSFORMER");
            DefaultTransformer transformer = transformerClass == null ? new DefaultTransformer()
                    : (DefaultTransformer) Class.forName(transformerClass).getDeclaredConstructor().newInstance();
            DefaultTransformerContext context = new DefaultTransformerContext(view, columnDO, index);
            if (!transformer.checkIfColumnRendererable(context)) {
                continue;
            }
            transformer.renderHeader(context);
            html.append("<th>").append(text(context.getRenderedAttributes().get("VALUE"))).append("</th>");
            transformer.initCellRendering(context);
            transformers.add(transformer);
            contexts.add(context);
        }
        html.append("</tr>");
        for (int row = 0; row < model.getRowCount(); row++) {
            html.append("<tr>");
            for (int i = 0; i < transformers.size(); i++) {
                TransformerContext context = contexts.get(i);
                context.setRowIndex(row);
                transformers.get(i).renderCell(context);
                html.append(cell(context.getRenderedAttributes()));
            }
            html.append("</tr>");
        }
        return html.append("</table>").toString();
    }

    /** A cell: VALUE (HTML), in a link to LINK with LINK_ATTR and TARGET when there is one, then a hidden COMP_MESSAGE. */
    private static String cell(Map attributes) {
        StringBuilder cell = new StringBuilder("<td");
        if (attributes.get("CSSCLASS") != null) {
            cell.append(" class='").append(encode(attributes.get("CSSCLASS"))).append('\'');
        }
        cell.append('>');
        Object link = attributes.get("LINK");
        if (link != null) {
            cell.append("<a href='").append(encode(link)).append('\'');
            if (attributes.get("LINK_ATTR") != null) {
                cell.append(' ').append(attributes.get("LINK_ATTR"));
            }
            if (attributes.get("TARGET") != null) {
                cell.append(" target='").append(encode(attributes.get("TARGET"))).append('\'');
            }
            cell.append('>').append(text(attributes.get("VALUE"))).append("</a>");
        } else {
            cell.append(text(attributes.get("VALUE")));
        }
        if (attributes.get("COMP_MESSAGE") != null) {
            cell.append("<div class='compmessage' style='display:none'>").append(attributes.get("COMP_MESSAGE")).append("</div>");
        }
        return cell.append("</td>").toString();
    }

    private static String text(Object html) {
        return html == null ? "" : String.valueOf(html);
    }

    private static String encode(Object text) {
        return IAMEncoder.encodeHTML(String.valueOf(text));
    }
}

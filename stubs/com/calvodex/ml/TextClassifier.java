// Stand-in for the AI model service: trains a text classifier (OpenNLP naive Bayes) from labelled lines and predicts from the stored model.
package com.calvodex.ml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import opennlp.tools.doccat.DoccatFactory;
import opennlp.tools.doccat.DoccatModel;
import opennlp.tools.doccat.DocumentCategorizerME;
import opennlp.tools.doccat.DocumentSample;
import opennlp.tools.ml.naivebayes.NaiveBayesTrainer;
import opennlp.tools.util.CollectionObjectStream;
import opennlp.tools.util.TrainingParameters;

public class TextClassifier {

    /** Trains on {label, text} pairs and writes the model to the file; fewer than two labels cannot be trained. */
    public static void train(List<String[]> samples, File modelFile) throws IOException {
        List<DocumentSample> docs = new ArrayList<>();
        for (String[] sample : samples) {
            String[] tokens = tokens(sample[1]);
            if (tokens.length > 0) {
                docs.add(new DocumentSample(sample[0], tokens));
            }
        }
        if (docs.stream().map(DocumentSample::getCategory).distinct().count() < 2) {
            throw new IOException("The training data needs at least two labels");
        }
        TrainingParameters params = TrainingParameters.defaultParams();
        params.put(TrainingParameters.ALGORITHM_PARAM, NaiveBayesTrainer.NAIVE_BAYES_VALUE);
        params.put(TrainingParameters.CUTOFF_PARAM, 0);
        DoccatModel model = DocumentCategorizerME.train("en", new CollectionObjectStream<>(docs), params, new DoccatFactory());
        modelFile.getParentFile().mkdirs();
        model.serialize(modelFile);
    }

    /** The most likely label of the text under the stored model. */
    public static String predict(File modelFile, String text) throws IOException {
        DocumentCategorizerME categorizer = new DocumentCategorizerME(new DoccatModel(modelFile));
        return categorizer.getBestCategory(categorizer.categorize(tokens(text)));
    }

    private static String[] tokens(String text) {
        String plain = text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd}]+", " ").trim();
        return plain.isEmpty() ? new String[0] : plain.split(" ");
    }
}
